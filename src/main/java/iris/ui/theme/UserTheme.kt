package iris.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * User-chosen theme: message bubble colours and the thread background.
 */
data class UserTheme(
    /** Colours are stored as ARGB ints. */
    val userBubbleColor: Int = DEFAULT_USER_BUBBLE,
    val agentBubbleColor: Int = DEFAULT_AGENT_BUBBLE,
    val backgroundMode: BackgroundMode = BackgroundMode.Image,
    val backgroundColor: Int = DEFAULT_BACKGROUND,
    /** Image file path, or the path of a built-in [iris.ui.theme.Backdrop]. */
    val backgroundImagePath: String? = Backdrop.DEFAULT.path,
) {
    /**
     * Color(Int) reads these as packed ARGB, so alpha sits in the top byte.
     */
    val userBubble: Color get() = Color(userBubbleColor)
    val agentBubble: Color get() = Color(agentBubbleColor)
    val background: Color get() = Color(backgroundColor)

    companion object {
        // Negative literals are ARGB ints with full alpha, since -0xB08301 equals 0xFF4F7CFF.
        val DEFAULT_USER_BUBBLE: Int = -0xB08301
        val DEFAULT_AGENT_BUBBLE: Int = -0xD5D1C5
        val DEFAULT_BACKGROUND: Int = -0xE4E1D8
    }
}
