/*
 * Builds the app's root UI around one IrisController. The controller is created for the given
 * store, registered as the active controller while composed, and unregistered and disposed when it
 * leaves composition. Its gateway state, theme and font-size flows are collected here. The font
 * size scales text through LocalDensity, and the theme is handed to the screens through
 * LocalUserTheme. The gateway state chooses between the connect screen and the chat screen, and
 * the artifact overlay is drawn above both.
 */
package iris

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import iris.data.SecureStore
import iris.net.GatewayClient
import iris.platform.setActiveController
import iris.state.IrisController
import iris.ui.ArtifactPreviewOverlay
import iris.ui.screens.ChatScreen
import iris.ui.screens.ConnectScreen
import iris.ui.theme.IrisColors
import iris.ui.theme.IrisTheme
import iris.ui.theme.LocalUserTheme
import iris.ui.theme.rememberBackgroundImage
import iris.util.PairLink

/**
 * Root composable: owns the [IrisController], registers it as the active
 * controller while composed, and routes between the connect gate and the chat
 * screen depending on the gateway connection state.
 *
 * [IrisTheme] sets the base theme, [LocalUserTheme] exposes the user's theme to
 * the leaf components, and the background image (if any) is drawn behind
 * everything.
 */
@Composable
fun IrisApp(
    store: SecureStore,
    deepLinkChatId: String? = null,
    deepLinkThreadId: String? = null,
    deepLinkPair: PairLink? = null,
) {
    // Keyed on store, so a new controller is made only when a different store instance is passed
    // in. The DisposableEffect below then disposes the old one.
    val controller = remember(store) { IrisController(store) }
    // The registry is cleared before dispose() runs. The active controller is therefore unset
    // while the controller is being torn down.
    DisposableEffect(controller) {
        setActiveController(controller)
        onDispose {
            setActiveController(null)
            controller.dispose()
        }
    }
    // Reruns when either id changes. A null or blank chat id opens nothing, while the thread id
    // may be null.
    LaunchedEffect(deepLinkChatId, deepLinkThreadId) {
        if (!deepLinkChatId.isNullOrBlank()) controller.openDeepLink(deepLinkChatId, deepLinkThreadId)
    }
    val state by controller.client.state.collectAsState()
    val theme by controller.theme.collectAsState()
    val fontScale by controller.fontSizeScale.collectAsState()
    // Scale Compose's sp unit for the user's readability setting.
    val baseDensity = LocalDensity.current
    // Only fontScale changes, so dp sizes stay the same and only sp text grows. For example, a
    // system fontScale of 1.1 and a user scale of 1.2 give 1.32, so 10.sp renders as 13.2 dp.
    val scaledDensity = Density(baseDensity.density, baseDensity.fontScale * fontScale)

    IrisTheme {
        // Both overrides apply to everything below, including ConnectScreen, ChatScreen and the
        // overlay.
        CompositionLocalProvider(LocalUserTheme provides theme, LocalDensity provides scaledDensity) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = theme.background,
                contentColor = IrisColors.onBackground,
            ) {
                val bgImage = rememberBackgroundImage(theme)
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // With no image, only the Surface's theme.background color shows. Crop fills
                    // the whole box, keeps the aspect ratio and cuts off the overflow.
                    if (bgImage != null) {
                        Image(
                            bitmap = bgImage,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    // A pairing deep link takes precedence over the stored credentials.
                    val lastUsedServerUrl = deepLinkPair?.url ?: store.serverUrl
                    val lastUsedToken = deepLinkPair?.token ?: store.token
                    // Disconnected, AuthFailed and TlsConfirmRequired show the connect gate. Every
                    // other state shows the chat screen.
                    when (state) {
                        GatewayClient.State.Disconnected ->
                            key(deepLinkPair) {
                                ConnectScreen(controller, lastUsedServerUrl, lastUsedToken)
                            }
                        is GatewayClient.State.AuthFailed ->
                            key(deepLinkPair) {
                                ConnectScreen(
                                    controller,
                                    lastUsedServerUrl,
                                    lastUsedToken,
                                    "Pairing rejected: ${(state as GatewayClient.State.AuthFailed).message}",
                                )
                            }
                        is GatewayClient.State.TlsConfirmRequired ->
                            key(deepLinkPair) {
                                ConnectScreen(
                                    controller,
                                    lastUsedServerUrl,
                                    lastUsedToken,
                                    "Gateway certificate needs confirmation — verify its fingerprint on the gateway host, then confirm below.",
                                    (state as GatewayClient.State.TlsConfirmRequired).fingerprint,
                                )
                            }
                        else -> ChatScreen(controller)
                    }
                    // Overlays rise above every screen (e.g. the artifact preview).
                    ArtifactPreviewOverlay()
                }
            }
        }
    }
}
