package iris.ui.screens

import iris.platform.PickedFile
import iris.platform.encodeImageAsBase64
import iris.protocol.ChannelInfo
import iris.state.IrisController

/**
 * Atualiza ícone de canal a partir de uma imagem escolhida (encoda a imagem em base64
 * com tamanho 256 e aplica via controller, mantendo a cor do canal). Se o encoding
 * não devolver resultado, nada muda.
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
