package iris.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Fixed color palette used across the UI.
 */
object IrisColors {
    /**
     * Values are ARGB; the leading FF makes every color fully opaque.
     */
    val background = Color(0xFF1B1E28)
    val surface = Color(0xFF222634)
    /**
     * onBackground and onSurface share one value, so text looks the same on both.
     */
    val onBackground = Color(0xFFE8EAF0)
    val onSurface = Color(0xFFE8EAF0)
    val primary = Color(0xFF4F7CFF)

    val textBright = Color(0xFFD7DBE5)
    val textTertiary = Color(0xFFC7CCD8)
    val textSecondary = Color(0xFFB9C0D0)
    val textDim = Color(0xFF8A93A6)
    val textMuted = Color(0xFF9AA3B5)

    // Panels and chips
    val panel = Color(0xFF20242E)
    /**
     * Same value as divider.
     */
    val chip = Color(0xFF2A2E3B) // inactive chip
    val chipSelected = Color(0xFF2A3550) // selected chip
    val rowSelected = Color(0xFF232838) // selected row in a list

    // Divider lines
    val divider = Color(0xFF2A2E3B)

    // Status accents
    val statusAmber = Color(0xFFFFC107)
    val statusGreen = Color(0xFF4CAF50)
    val statusRed = Color(0xFFF44336)
    val errorText = Color(0xFFFF8A80)

    val bubbleCommentary = Color(0xFF23262F)
}
