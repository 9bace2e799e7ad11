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
        // ARGB ints with full alpha.
        val DEFAULT_USER_BUBBLE: Int = 0xFF4F7CFF.toInt()
        val DEFAULT_AGENT_BUBBLE: Int = 0xFF2A2E3B.toInt()
        val DEFAULT_BACKGROUND: Int = 0xFF1B1E28.toInt()
    }
}
