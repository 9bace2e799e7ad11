package iris.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import iris.platform.decodeImageBytes
import iris.platform.loadScaledImage
import iris.platform.readBackdropBytes

private val IrisDark = darkColorScheme(
    primary = IrisColors.primary,
    onPrimary = Color.White,
    background = IrisColors.background,
    onBackground = IrisColors.onBackground,
    surface = IrisColors.surface,
    onSurface = IrisColors.onSurface,
    onSurfaceVariant = IrisColors.textDim,
    error = IrisColors.statusRed,
)

val LocalUserTheme: ProvidableCompositionLocal<UserTheme> = staticCompositionLocalOf { UserTheme() }

@Composable
fun IrisTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = IrisDark) { content() }
}

/** Deterministic avatar color from a name. */
fun avatarColor(name: String): Color {
    // Clearing the sign bit keeps the hue in 0..359 for negative hash codes; a hash of -1 gives
    // 2147483647 % 360 = 127.
    val h = ((name.hashCode() and 0x7FFFFFFF) % 360).toFloat()
    return Color.hsv(h, 0.5f, 0.75f)
}

/** Readable text color on a given fill. */
fun Color.contrastText(): Color {
    // Weights sum to 1, so lum runs 0..1 on the raw channel values; white gives 1.0 and gets dark
    // text.
    val lum = red * 0.299f + green * 0.587f + blue * 0.114f
    return if (lum > 0.6f) IrisColors.background else Color.White
}

/**
 * Loads the current [UserTheme]'s background image into a bitmap; null when no
 * image is set. Resolves a built-in [Backdrop] first and falls back to reading
 * the path as a custom image file.
 */
@Composable
fun rememberBackgroundImage(theme: UserTheme): ImageBitmap? {
    // Reloads only when the image choice or the path changes.
    val path = theme.backgroundImagePath
    val wantImage = theme.backgroundMode == BackgroundMode.Image && !path.isNullOrBlank()
    var image by remember { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(wantImage, path) {
        // Clearing the bitmap when no image is wanted keeps a stale one from showing.
        image = if (!wantImage) null
        else {
            // A null from fromPath means the path is a custom file rather than a built-in
            // backdrop.
            val decoded = Backdrop.fromPath(path)?.let { readBackdropBytes(it.id) }
            // Decoded downscaled to a 2048 px limit.
            if (decoded != null) decodeImageBytes(decoded, maxSize = 2048)
            else loadScaledImage(path, maxSize = 2048)
        }
    }
    return image
}
