package iris.ui.screens

import iris.platform.PickedFile
import iris.platform.encodeImageAsBase64
import iris.protocol.ChannelInfo
import iris.state.IrisController

/**
 * Updates a channel's icon from a picked image (encodes the image as base64 at size 256
 * and applies it through the controller, keeping the channel's colour). If the encoding
 * gives no result, nothing changes.
 */
internal suspend fun updateChannelIcon(
    picked: PickedFile,
    controller: IrisController,
    target: ChannelInfo
) {
    // A null encoding returns early with no change. The current colour is sent again so only the
    // icon changes.
    val enc: String = encodeImageAsBase64(picked.path, 256) ?: return
    controller.setChannelIcon(target.chatId, enc, target.color)
}
