package iris.platform

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.ByteArrayOutputStream
import java.io.IOException

/** Asset folder of the built-in backdrops: one `<id>.png` per [iris.ui.theme.Backdrop]. */
private const val BACKDROP_ASSET_DIR = "backdrops"

/** Bytes of the built-in backdrop [id], or null when it is not shipped. */
fun readBackdropBytes(id: String): ByteArray? =
    try {
        AndroidEnv.context.assets.open("$BACKDROP_ASSET_DIR/$id.png").use { it.readBytes() }
    } catch (e: IOException) {
        null
    }

/** Decodes [bytes] with its longer side brought down to at most [maxSize] pixels. */
fun decodeImageBytes(bytes: ByteArray, maxSize: Int): ImageBitmap? =
    decodeScaled(maxSize) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it) }?.asImageBitmap()

/** Decodes the image file at [path] with its longer side at most [maxSize] pixels. */
fun loadScaledImage(path: String, maxSize: Int): ImageBitmap? =
    decodeScaled(maxSize) { BitmapFactory.decodeFile(path, it) }?.asImageBitmap()

/** A picked image scaled to fit [size]x[size], as base64 PNG (no line breaks), for a channel icon. */
fun encodeImageAsBase64(path: String, size: Int): String? {
    val bitmap = decodeScaled(size) { BitmapFactory.decodeFile(path, it) } ?: return null
    val out = ByteArrayOutputStream()
    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) return null
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

// Reads the bounds first, subsamples by a power of two, then scales the rest of the way.
private fun decodeScaled(maxSize: Int, decode: (BitmapFactory.Options) -> Bitmap?): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    decode(bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSize) sample *= 2
    val bitmap = decode(BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
    val longer = maxOf(bitmap.width, bitmap.height)
    if (longer <= maxSize) return bitmap
    val scale = maxSize.toFloat() / longer
    return Bitmap.createScaledBitmap(
        bitmap,
        (bitmap.width * scale).toInt().coerceAtLeast(1),
        (bitmap.height * scale).toInt().coerceAtLeast(1),
        true,
    )
}
