/*
 * Draws the chat rows that have no bubble: tool-call cards, picker cards, day separators and
 * system notices. ToolCard picks full or cut-down text from one detail flag and passes taps to the
 * controller AppBridge holds, so the detail level changes outside the card and arrives on
 * recomposition. PickerCard marks one value, disables all of its buttons once item.selected is
 * set, and reports taps through onSelect. Long text is cut with shorten.
 */
package iris.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iris.data.MessageItem
import iris.data.PickerItem
import iris.data.ToolItem
import iris.platform.AppBridge
import iris.state.ToolDetail
import iris.ui.theme.IrisColors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import java.util.Locale

/**
 * Used only to pretty-print arguments at full detail; the compact form comes from
 * JsonElement.toString.
 */
private val prettyJson = Json { prettyPrint = true }

/** Cuts [s] to [max] characters, marking the cut with "…". */
private fun shorten(s: String, max: Int): String =
    if (s.length <= max) s else s.take(max).trimEnd() + "…"

/**
 * A tool call: emoji, name, running/ok/failed and duration, then its preview, progress note,
 * arguments and output — full with [ToolDetail.EVERYTHING], shortened with TRUNCATED. A tap cycles
 * the detail level on the active controller.
 */
@Composable
internal fun ToolCard(item: ToolItem, detail: ToolDetail) {
    // Every detail level other than EVERYTHING takes the shortened path.
    val full = detail == ToolDetail.EVERYTHING
    // The same shape is used for the surface and for the clip, so the tap ripple stays inside the
    // rounded corners.
    val shape = RoundedCornerShape(10.dp)
    // When no controller is set, a tap does nothing.
    Surface(
        color = IrisColors.panel,
        shape = shape,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 3.dp)
            .clip(shape)
            .clickable { AppBridge.controller?.cycleToolDetail() },
    ) {
        Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.emoji ?: "🔧", fontSize = 14.sp)
                Spacer(Modifier.width(6.dp))
                Text(
                    item.name, color = IrisColors.textBright, fontSize = 13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                )
                // !done is tested first, so ok decides the icon only once the call has finished.
                when {
                    !item.done -> Text("running…", color = IrisColors.statusAmber, fontSize = 12.sp)
                    item.ok -> Icon(Icons.Filled.Check, "ok", Modifier.size(16.dp), tint = IrisColors.statusGreen)
                    else -> Icon(Icons.Filled.Close, "failed", Modifier.size(16.dp), tint = IrisColors.statusRed)
                }
                item.duration?.let {
                    Spacer(Modifier.width(6.dp))
                    // Locale.ROOT keeps a dot as the decimal mark whatever the device locale; 2.36
                    // shows as "2.4s".
                    Text(String.format(Locale.ROOT, "%.1fs", it), color = IrisColors.textDim, fontSize = 12.sp)
                }
            }
            // Blank previews are skipped. Example of the cut: a 130-character preview shows its
            // first 120 characters, trailing spaces trimmed, then "…".
            item.preview?.takeIf { it.isNotBlank() }?.let {
                Text(if (full) it else shorten(it, 120), color = IrisColors.textSecondary, fontSize = 12.sp)
            }
            // The progress note is shown only while the call is running.
            if (!item.done) {
                item.note?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = IrisColors.textDim, fontSize = 12.sp, fontStyle = FontStyle.Italic)
                }
            }
            // At full detail the arguments print as indented JSON over several lines; otherwise
            // the compact one-line JSON is cut at 120 characters.
            item.args?.let { args ->
                val text = if (full) prettyJson.encodeToString(JsonElement.serializer(), args)
                else shorten(args.toString(), 120)
                Text(text, color = IrisColors.textDim, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            }
            // Output has a longer limit of 200 characters, and its colour follows ok.
            item.outputPreview?.takeIf { it.isNotBlank() }?.let {
                Text(
                    if (full) it else shorten(it, 200),
                    color = if (item.ok) IrisColors.textTertiary else IrisColors.errorText,
                    fontSize = 12.sp, fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}

/**
 * A picker: its prompt and one button per choice. The chosen value (or, before a choice, the
 * current one) is marked; once chosen the buttons are disabled.
 */
@Composable
internal fun PickerCard(item: PickerItem, onSelect: (String) -> Unit) {
    // Example: with choices a and b, b current and nothing selected, b is marked; after a is
    // selected, a is marked whatever isCurrent says.
    val marked = item.selected ?: item.choices.firstOrNull { it.isCurrent }?.value
    Surface(
        color = IrisColors.panel,
        shape = RoundedCornerShape(10.dp),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 3.dp),
    ) {
        Column(
            Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(item.title, color = IrisColors.textBright, fontSize = 14.sp)
            for (choice in item.choices) {
                // This value is the same for every choice, so all buttons become disabled together
                // once a selection exists.
                val enabled = item.selected == null
                // Shared body for both button styles, with a check mark only on the marked choice.
                val content: @Composable () -> Unit = {
                    if (choice.value == marked) {
                        Icon(Icons.Filled.Check, "Chosen", Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                    }
                    Text(choice.label)
                }
                // The marked choice uses the filled button and the rest are outlined.
                if (choice.value == marked) {
                    Button(onClick = { onSelect(choice.value) }, enabled = enabled, modifier = Modifier.fillMaxWidth()) { content() }
                } else {
                    OutlinedButton(onClick = { onSelect(choice.value) }, enabled = enabled, modifier = Modifier.fillMaxWidth()) { content() }
                }
            }
        }
    }
}

/** A day label between two rules. */
@Composable
internal fun DaySeparator(label: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Equal weights on both rules keep the label centred.
        HorizontalDivider(Modifier.weight(1f), color = IrisColors.divider)
        Text(label, color = IrisColors.textDim, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 10.dp))
        HorizontalDivider(Modifier.weight(1f), color = IrisColors.divider)
    }
}

/** A system notice: centered muted text, no bubble. */
@Composable
internal fun SystemMessage(msg: MessageItem) {
    // No sender, time or bubble is drawn; only msg.text is used.
    Text(
        msg.text,
        color = IrisColors.textMuted,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 6.dp),
    )
}
