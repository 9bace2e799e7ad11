package iris.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import com.mikepenz.markdown.compose.components.markdownComponents
import com.mikepenz.markdown.compose.elements.MarkdownCodeBlock
import com.mikepenz.markdown.compose.elements.MarkdownCodeFence
import com.mikepenz.markdown.compose.elements.MarkdownHighlightedCode
import com.mikepenz.markdown.compose.elements.MarkdownTable
import com.mikepenz.markdown.m3.markdownColor
import com.mikepenz.markdown.m3.markdownTypography
import com.mikepenz.markdown.model.markdownAnnotator
import com.mikepenz.markdown.model.rememberMarkdownState
import com.mikepenz.markdown.model.rememberStreamingMarkdownState
import com.mikepenz.markdown.utils.getUnescapedTextInNode

import dev.snipme.highlights.Highlights
import dev.snipme.highlights.model.SyntaxThemes

import iris.ui.theme.IrisColors
import iris.util.appendChunk
import iris.util.prepareForMarkdown
import iris.util.preserveNewlinesAsHardBreaks
import iris.util.preserveNewlinesAsHardBreaksStreaming
import iris.util.STREAM_SMOOTHNESS_DEFAULT
import iris.util.revealStep
import iris.util.streamCharsPerSecond

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import org.intellij.markdown.ast.ASTNode

/**
 * Tick length of the reveal loop; revealStep receives it in seconds, so 50 ms becomes 0.05.
 */
private const val STREAM_REVEAL_TICK_MS = 50L

/**
 * Renders text as markdown using the mikepenz multiplatform renderer.
 * Backtick spans get a subtle chip background and copy their text on tap;
 * code fences get language-aware syntax highlighting plus a copy button
 * (dev.snipme highlights).
 */
@Composable
fun MarkdownText(
    text: String,
    color: Color,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
    isStreaming: Boolean = false,
    streamSmoothness: Float = STREAM_SMOOTHNESS_DEFAULT,
) {
    // Re-run model preprocessing ONLY when [text] actually changes, not on
    // every recomposition.
    val rendered = remember(text) {
        text.prepareForMarkdown().preserveNewlinesAsHardBreaks()
    }
    // Once a message has been observed streaming we treat it as streaming for
    // the rest of its life.
    var streaming by remember { mutableStateOf(isStreaming) }
    // This flag never resets to false, so a message that stops streaming keeps the streaming
    // renderer until the pipeline reports done.
    if (isStreaming) streaming = true
    val pipeline = rememberStreamingMarkdownPipeline(
        text = text,
        smoothness = streamSmoothness,
        active = streaming,
        streaming = isStreaming,
    )
    // Keep the streaming renderer until the revealed text has caught up.
    val isStreamingTail = streaming && (isStreaming || !pipeline.done)
    // The highlighter builder is remembered so it isn't recreated on every
    // recomposition.
    val highlightsBuilder = remember {
        Highlights.Builder()
            .theme(SyntaxThemes.default(darkMode = true))
    }
    // Text style — all sizes derive from fontSize.
    val baseStyle = TextStyle(
        color = color,
        fontSize = fontSize,
    )
    val mono = FontFamily.Monospace
    // Inline code + fenced code background chip.
    val codeBackground = Color.White.copy(alpha = 0.08f)
    // Inline-code style applied to spans via the AnnotatedString builder.
    val codeStyle = baseStyle.copy(
        fontFamily = mono,
        background = codeBackground,
    ).toSpanStyle()
    // Inline-code style shown briefly after a span has been copied.
    val copiedStyle = baseStyle.copy(
        fontFamily = mono,
        background = IrisColors.statusGreen.copy(alpha = 0.3f),
    ).toSpanStyle()

    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val copiedCode = remember { mutableStateOf<String?>(null) }

    // Annotator: inline-code spans become tappable chips that copy their
    // text; while streaming, the last text token gets a trailing "▉" cursor.
    val annotate: AnnotatedString.Builder.(String, ASTNode) -> Boolean =
        remember(copiedStyle, codeStyle, clipboard, scope, isStreamingTail) {
            { content, child ->
                when {
                    child.type == MarkdownElementTypes.CODE_SPAN -> {
                        val children = child.children
                        // The first and last children are the backtick delimiters. For `abc` the
                        // children are [BACKTICK, TEXT, BACKTICK], giving "abc". With fewer than
                        // three children, all of them are joined.
                        val inner = if (children.size >= 3) children.subList(1, children.size - 1) else children
                        val codeText = inner.joinToString("") { it.getUnescapedTextInNode(content) }
                        // The match is by text, so every span with the same code shows the copied
                        // style, not only the tapped one.
                        val style = if (codeText == copiedCode.value) copiedStyle else codeStyle
                        pushStyle(style)
                        // The link exists only for its tap listener. Passing the same style for
                        // all four link states keeps the chip from changing look on hover, focus
                        // or press.
                        withLink(
                            LinkAnnotation.Url(
                                "iris:copy-code",
                                TextLinkStyles(style, style, style, style),
                            ) {
                                clipboard.setText(AnnotatedString(codeText))
                                copiedCode.value = codeText
                                // Resets the copied highlight 600 ms after the tap, unless
                                // another code has been tapped since.
                                scope.launch {
                                    delay(600)
                                    if (copiedCode.value == codeText) copiedCode.value = null
                                }
                            }
                        ) {
                            append(codeText)
                        }
                        // Closes the pushStyle above. Returning true marks the node as rendered
                        // here, so the default rendering is skipped.
                        pop()
                        true
                    }
                    // Only the token at the very end of the document carries
                    // the streaming cursor.
                    isStreamingTail && child.type == MarkdownTokenTypes.TEXT &&
                        content.length - child.endOffset <= 1 -> {
                        append(child.getUnescapedTextInNode(content))
                        append(" \u2589")
                        true
                    }
                    else -> false
                }
            }
        }
    val annotator = markdownAnnotator(annotate = annotate)

    val colors = markdownColor(
        text = color,
        codeBackground = Color.Black.copy(alpha = 0.8f),
        inlineCodeBackground = codeBackground,
        dividerColor = IrisColors.divider,
        tableBackground = Color.White.copy(alpha = 0.03f),
    )

    // Typography helper: mikepenz markdownTypography takes TextStyle per slot.
    val typography = markdownTypography(
        h1 = baseStyle.copy(fontSize = fontSize * 1.3f, fontWeight = FontWeight.Bold),
        h2 = baseStyle.copy(fontSize = fontSize * 1.2f, fontWeight = FontWeight.Bold),
        h3 = baseStyle.copy(fontSize = fontSize * 1.1f, fontWeight = FontWeight.Bold),
        h4 = baseStyle.copy(fontWeight = FontWeight.Bold),
        h5 = baseStyle.copy(fontWeight = FontWeight.Bold),
        h6 = baseStyle.copy(fontWeight = FontWeight.Bold),
        text = baseStyle,
        code = baseStyle.copy(fontFamily = mono, fontSize = fontSize * 0.9f),
        inlineCode = baseStyle.copy(fontFamily = mono),
        quote = baseStyle.copy(fontStyle = FontStyle.Italic),
        paragraph = baseStyle,
        ordered = baseStyle,
        bullet = baseStyle,
        list = baseStyle,
        textLink = TextLinkStyles(
            style = baseStyle.copy(textDecoration = TextDecoration.Underline).toSpanStyle(),
        ),
        table = baseStyle.copy(fontSize = fontSize * 0.95f),
    )

    // Code fences and code blocks render settled HTML documents as artifact
    // cards and everything else as highlighted code with a copy button.
    val components = markdownComponents(
        codeFence = { model ->
            MarkdownCodeFence(
                content = model.content,
                node = model.node,
                style = model.typography.code,
            ) { code, lang, style ->
                if (!isStreamingTail && isHtmlArtifact(lang, code)) {
                    HtmlArtifactCard(code, style, highlightsBuilder)
                } else {
                    CodeBlockWithCopy(code, lang, style, highlightsBuilder)
                }
            }
        },
        codeBlock = { model ->
            MarkdownCodeBlock(
                content = model.content,
                node = model.node,
                style = model.typography.code,
            ) { code, lang, style ->
                if (!isStreamingTail && isHtmlArtifact(lang, code)) {
                    HtmlArtifactCard(code, style, highlightsBuilder)
                } else {
                    CodeBlockWithCopy(code, lang, style, highlightsBuilder)
                }
            }
        },
        table = { model ->
            MarkdownTable(model.content, model.node, model.typography.table)
        },
    )

    if (isStreamingTail) {
        // The loop waits one tick before revealing anything, so this branch shows at least briefly
        // for every streamed message.
        if (pipeline.displayed.isEmpty()) {
            // Nothing revealed yet: show only the cursor.
            Text(
                text = "\u2589",
                modifier = modifier,
                color = color,
                fontSize = fontSize,
            )
        } else {
            com.mikepenz.markdown.m3.Markdown(
                pipeline.state,
                colors = colors,
                typography = typography,
                modifier = modifier,
                annotator = annotator,
                components = components,
            )
        }
    } else {
        com.mikepenz.markdown.m3.Markdown(
            rememberMarkdownState(rendered, retainState = true),
            colors = colors,
            typography = typography,
            modifier = modifier,
            annotator = annotator,
            components = components,
            // Show the plain text while the markdown is still being parsed.
            loading = { m ->
                Text(
                    text = rendered,
                    modifier = m,
                    color = color,
                    fontSize = fontSize,
                )
            },
        )
    }
}

/**
 * Reveals [text] gradually while [active], appending each newly shown chunk to
 * a [StreamingMarkdownState]. When a chunk can't be appended incrementally the
 * state is recreated and the reveal starts over.
 */
@Composable
private fun rememberStreamingMarkdownPipeline(
    text: String,
    smoothness: Float,
    active: Boolean,
    streaming: Boolean,
): StreamingPipeline {
    // The streaming variant of the hard-break conversion, while the settled path uses
    // preserveNewlinesAsHardBreaks.
    val target = remember(text) {
        text.prepareForMarkdown().preserveNewlinesAsHardBreaksStreaming()
    }
    val displayed = remember { mutableStateOf("") }
    // The loop reads these holders, so a new target, smoothness or streaming flag takes effect
    // without restarting the effect.
    val latestTarget = rememberUpdatedState(target)
    val latestSmoothness = rememberUpdatedState(smoothness)
    val latestStreaming = rememberUpdatedState(streaming)
    val generation = remember { mutableIntStateOf(0) }
    // Bumping generation discards this state and remembers a fresh one. The LaunchedEffect below
    // is keyed on it, so it restarts with appended reset to "".
    val state = key(generation.intValue) {
        rememberStreamingMarkdownState()
    }
    LaunchedEffect(state, active) {
        // When inactive, the whole target shows at once with no gradual reveal.
        if (!active) {
            displayed.value = latestTarget.value
            return@LaunchedEffect
        }
        var appended = ""
        while (true) {
            delay(STREAM_REVEAL_TICK_MS)
            val goal = latestTarget.value
            val shown = displayed.value
            // Once caught up, and fed to state (a replaced state holds none of it yet), the loop
            // keeps polling while text is still streaming and ends only after streaming stops.
            if (shown == goal && appended == shown) {
                if (!latestStreaming.value) return@LaunchedEffect
            } else {
                val step = revealStep(
                    goal.length - shown.length,
                    streamCharsPerSecond(latestSmoothness.value),
                    STREAM_REVEAL_TICK_MS / 1000.0,
                )
                // take never goes past goal's length, so a large step just finishes the reveal.
                val next = goal.take(shown.length + step)
                displayed.value = next
                val chunk = appendChunk(appended, next)
                // A null chunk means next can't be appended to what the state already holds, so
                // the state is replaced instead.
                if (chunk == null) {
                    generation.intValue++
                    return@LaunchedEffect
                }
                if (chunk.isNotEmpty()) {
                    state.append(chunk)
                }
                // appended tracks exactly what has been fed to state, which appendChunk needs to
                // compute the next difference.
                appended = next
            }
        }
    }
    // done is true only when the revealed text equals the full target. MarkdownText keeps the
    // streaming renderer until then.
    return StreamingPipeline(state, displayed.value, displayed.value == target)
}

@Composable
fun CodeBlockWithCopy(
    code: String,
    language: String?,
    style: TextStyle,
    highlights: Highlights.Builder,
) {
    val clipboard = LocalClipboardManager.current
    Box {
        MarkdownHighlightedCode(code, language, style, highlights)
        // No copy button for empty or whitespace-only code.
        if (code.isNotBlank()) {
            IconButton(
                onClick = { clipboard.setText(AnnotatedString(code)) },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 8.dp, end = 4.dp)
                    .size(28.dp),
            ) {
                Icon(
                    imageVector = Icons.Filled.ContentCopy,
                    contentDescription = "Copy code",
                )
            }
        }
    }
}
