package iris.platform

import iris.state.IrisController

/**
 * Process-wide holder for the active [IrisController] and the app's
 * foreground state.
 */
object AppBridge {
    @Volatile var controller: IrisController? = null

    /** Forwarded to the controller whenever the value changes. */
    @Volatile var foreground: Boolean = false
        set(value) {
            // Only a real change is forwarded. With no controller the value is just stored, and a
            // controller assigned later is not sent it by this setter.
            if (field != value) {
                field = value
                controller?.setForeground(value)
            }
        }
}
