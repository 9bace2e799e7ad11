/*
 * Detects HTML code fences, pulls out the page title, and shows each one as a compact card that
 * can open a fullscreen live preview. The card's Interactive button hands the raw code and the
 * parsed title to ArtifactPreview.show. ArtifactPreviewOverlay reads ArtifactPreview.current and
 * composes only while it holds an artifact. The system back gesture and the close button both call
 * ArtifactPreview.hide, which ends the overlay. The card's code toggle is local state, apart from
 * the preview.
 */
package iris.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.CodeOff
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.snipme.highlights.Highlights

import iris.platform.PlatformWebView
import iris.platform.handleSystemBack
import iris.ui.theme.IrisColors

/**
 * An HTML code fence is shown as an *artifact* card rather than as text to read: a title row with a
 * button that opens the fullscreen interactive preview, plus a toggle that reveals the highlighted source.
 */

private val HTML_FENCE_LANGS = setOf("html", "htm")
/**
 * The lazy .*? stops at the first closing tag. DOT_MATCHES_ALL lets a title span lines, and
 * IGNORE_CASE also matches <TITLE>. For example, "<title lang=x>\n Demo \n</title>" yields " Demo
 * " before trimming.
 */
private val TITLE_REGEX = Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))

/**
 * A label decides the result on its own. " HTML " normalises to "html" and returns true, while
 * "xml" returns false even if the body is a full document. The body is sniffed only when no label
 * was given; an empty label is not null, so it is not sniffed.
 */
fun isHtmlArtifact(language: String?, code: String): Boolean {
    val lang = language?.trim()?.lowercase()
    if (lang in HTML_FENCE_LANGS) return true
    // Unlabeled fence whose body looks like a document.
    if (lang == null) {
        // Leading whitespace is dropped and only 64 lowercased characters are checked, so "
        // <!DOCTYPE HTML>" matches.
        val head = code.trimStart().take(64).lowercase()
        if (head.startsWith("<!doctype html") || head.startsWith("<html")) return true
    }
    return false
}

/**
 * Returns null when there is no title tag or when its text is blank, e.g. "<title>  </title>".
 */
fun htmlTitle(code: String): String? =
    TITLE_REGEX.find(code)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }

@Composable
fun HtmlArtifactCard(code: String, style: TextStyle, highlights: Highlights.Builder) {
    // Keyed on code, so the regex runs again only when the fence content changes.
    val title = remember(code) { htmlTitle(code) }
    // Starts hidden and survives recomposition, but resets when the card leaves composition.
    val showCode = remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxWidth()) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = IrisColors.panel,
        ) {
            Row(
                modifier = Modifier.padding(start = 12.dp, end = 2.dp, top = 6.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Code, null, Modifier.size(20.dp), tint = IrisColors.statusGreen)
                Spacer(Modifier.width(10.dp))
                // The weight gives the text column only the width left after the icon, button and
                // toggle, so long titles ellipsize instead of pushing the buttons off-screen.
                Column(Modifier.weight(1f)) {
                    Text(
                        title ?: "HTML artifact", color = IrisColors.textBright,
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        "Interactive HTML preview", color = IrisColors.textMuted,
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Button(
                    onClick = { ArtifactPreview.show(code, title) },
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                ) {
                    Text("Interactive")
                }
                IconButton(onClick = { showCode.value = !showCode.value }) {
                    Icon(
                        if (showCode.value) Icons.Filled.CodeOff else Icons.Filled.Code,
                        if (showCode.value) "Hide code" else "Show code",
                        tint = IrisColors.textSecondary,
                    )
                }
            }
        }
        if (showCode.value) {
            Spacer(Modifier.height(6.dp))
            // The source is always highlighted as "html", whether the fence was labeled "htm" or
            // had no label.
            CodeBlockWithCopy(code, "html", style, highlights)
        }
    }
}

/**
 * Fullscreen HTML artifact preview, shown while [ArtifactPreview] holds an artifact. It fills the screen,
 * closes on system back, and the WebView gets the remaining space below the title row.
 */
@Composable
fun ArtifactPreviewOverlay() {
    // Returns before composing anything while no artifact is held. Reading .value makes the
    // overlay recompose when show or hide changes it.
    val artifact = ArtifactPreview.current.value ?: return
    Box(
        Modifier
            .fillMaxSize()
            .background(IrisColors.background)
            .handleSystemBack { ArtifactPreview.hide() },
    ) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 8.dp, end = 2.dp, top = 4.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Code, null, Modifier.size(20.dp), tint = IrisColors.statusGreen)
                Spacer(Modifier.width(10.dp))
                Text(
                    artifact.title ?: "HTML preview", color = IrisColors.textBright,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                    style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f),
                )
                IconButton(onClick = { ArtifactPreview.hide() }) {
                    Icon(Icons.Filled.Close, "Close preview", tint = IrisColors.textBright)
                }
            }
            HorizontalDivider(color = IrisColors.divider)
            // Inside the Column, weight(1f) gives the WebView the height left under the title row
            // and divider.
            PlatformWebView(artifact.html, Modifier.fillMaxSize().weight(1f))
        }
    }
}
