package iris.state

import iris.media.isValidMediaId
import iris.protocol.MediaOfferPayload
import iris.util.IrisLog

// Pull a file the gateway offered. Offers with an invalid media id are rejected;
// already cached files are reused.
internal suspend fun IrisController.pullMediaOffer(m: MediaOfferPayload) {
    if (!isValidMediaId(m.mediaId)) {
        // take(40) caps how much of the rejected id reaches the log.
        IrisLog.w("rejecting media offer with invalid id: ${m.mediaId.take(40)}")
        return
    }
    val cached = mediaCache.path(m.mediaId, m.mime)
    if (cached != null) {
        chat.setMediaLocalPath(m.mediaId, cached)
        return
    }
    val writer = mediaCache.openWriter(m.mediaId, m.mime)
    // A pull that throws (cancelled during the download) counts as failed.
    val result = try {
        client.pullMedia(m.mediaId) { writer.write(it) }
    } catch (e: Exception) {
        Result.failure(e)
    }
    // The writer is closed whether the pull succeeded or failed.
    writer.close()
    result.onSuccess {
        chat.setMediaLocalPath(m.mediaId, writer.path)
    }.onFailure {
        // The partial file is removed so a later offer does not find it as cached.
        mediaCache.remove(m.mediaId, m.mime)
    }
}
