// Stand-in for the compose-webview-multiplatform library (package com.multiplatform.webview.web),
// which has no Android build served: only the members the app calls, over android.webkit.WebView.
package com.multiplatform.webview.web

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/** Android-specific settings applied to the platform WebView. */
class AndroidWebSettings {
    var isDomStorageEnabled: Boolean = false
}

/** Settings of a [WebView]; JavaScript is on by default. */
class WebSettings {
    var isJavaScriptEnabled: Boolean = true
    val androidWebSettings: AndroidWebSettings = AndroidWebSettings()
}

/** What a [WebView] shows: an HTML document loaded against [baseUrl]. */
class WebViewState(val data: String, val baseUrl: String?) {
    val webSettings: WebSettings = WebSettings()
}

@Composable
fun rememberWebViewStateWithHTMLData(data: String, baseUrl: String? = null): WebViewState =
    remember(data, baseUrl) { WebViewState(data, baseUrl) }

@Composable
fun WebView(state: WebViewState, modifier: Modifier = Modifier) {
    AndroidView(
        factory = { context -> android.webkit.WebView(context) },
        modifier = modifier,
        update = { view ->
            view.settings.javaScriptEnabled = state.webSettings.isJavaScriptEnabled
            view.settings.domStorageEnabled = state.webSettings.androidWebSettings.isDomStorageEnabled
            // Loaded once per state, so a recomposition does not reload the page.
            if (view.tag !== state) {
                view.tag = state
                view.loadDataWithBaseURL(state.baseUrl, state.data, "text/html", "utf-8", null)
            }
        },
    )
}
