/*
 * Binds one channel to the delete callback, giving a no-argument function that passes that channel
 * on.
 */
package iris.ui.screens

import iris.protocol.ChannelInfo

/** Per-row delete dispatcher. */
internal class ChannelDeleteAction(
    private val onDelete: (ChannelInfo) -> Unit,
    private val ch: ChannelInfo,
) : () -> Unit {
    override fun invoke() {
        invokeDelete()
    }

    fun invokeDelete() {
        onDelete(ch)
    }
}
