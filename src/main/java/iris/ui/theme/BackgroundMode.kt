package iris.ui.theme

/**
 * Mode for the chat background: a solid color or an image.
 */
enum class BackgroundMode {
    /** Render as a plain solid color. */
    Color,

    /** Render a backdrop image. */
    Image;
}
