/*
 * Android UI helpers: one shows an HTML string in a WebView, and the other sends system back
 * presses to a Compose callback.
 */
package iris.platform

import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import com.multiplatform.webview.web.WebView
import com.multiplatform.webview.web.rememberWebViewStateWithHTMLData

/**
 * The HTML is loaded as if it came from this origin, so relative links and the page's storage
 * resolve against it.
 */
private const val ARTIFACT_BASE_URL = "https://iris-artifact.local/"

@Composable
fun PlatformWebView(html: String, modifier: Modifier) {
    val state = rememberWebViewStateWithHTMLData(
        data = html, baseUrl = ARTIFACT_BASE_URL,
    )
    // Enable localStorage/sessionStorage for the loaded artifact.
    state.webSettings.androidWebSettings.isDomStorageEnabled = true
    WebView(state = state, modifier = modifier)
}

/** Registers a callback on the activity's OnBackPressedDispatcher that calls
 *  the latest [onBack]; the callback is removed when disposed. Returns the
 *  modifier unchanged. */
@Composable
fun Modifier.handleSystemBack(onBack: () -> Unit): Modifier {
    val dispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    // rememberUpdatedState lets the registered callback call the newest onBack without registering
    // again whenever the lambda changes.
    val currentOnBack = rememberUpdatedState(onBack)
    // Keyed on the dispatcher, so the callback is replaced only when the dispatcher changes.
    // Passing true enables it, so it takes every back press while composed.
    DisposableEffect(dispatcher) {
        val cb = if (dispatcher != null) {
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() { currentOnBack.value() }
            }.also { dispatcher.addCallback(it) }
        } else null
        onDispose { cb?.remove() }
    }
    return this
}
