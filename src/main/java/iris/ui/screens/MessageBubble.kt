/*
 * Draws one chat message as a bubble inside a full-width row. MessageBubble picks the colours and
 * the long-press behaviour, then fills the bubble's column in order: Reasoning, the message text,
 * one MediaView per attachment, and Footer. The only state it shares is menuOpen. MessageBubble
 * creates it, the DropdownMenu reads it, and it is handed to the SetMenuOpen helpers from the
 * long-press, right-click and dismiss paths. Footer reaches outside the screen only for a failed
 * user send, going through AppBridge.controller; formatSize serves the attachment chip in
 * MediaView.
 */
package iris.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iris.data.MediaItem
import iris.data.MessageItem
import iris.data.MsgStatus
import iris.platform.AppBridge
import iris.platform.loadScaledImage
import iris.protocol.KIND_IMAGE
import iris.ui.MarkdownText
import iris.ui.rightClick
import iris.ui.theme.IrisColors
import iris.ui.theme.LocalUserTheme
import iris.ui.theme.contrastText
import iris.util.formatTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One chat message: a user bubble on the right or an agent bubble on the left (commentary gets a
 * muted look), with its reasoning, media, time, send status and runtime footer. A long press (or
 * right click) opens Copy / Delete / Select; in selection mode a tap toggles the message and a
 * long press starts the selection again from it.
 */
@Composable
internal fun MessageBubble(
    msg: MessageItem,
    maxWidth: Dp,
    autoCollapseReasoning: Boolean,
    onCancel: () -> Unit,
    selectionMode: Boolean,
    selected: Boolean,
    onToggleSelect: () -> Unit,
    onEnterSelection: () -> Unit,
    onCopyText: (() -> Unit)?,
    onRequestDelete: (() -> Unit)?,
    onStartSelection: (() -> Unit)?,
    showRuntimeFooter: Boolean,
    runtimeFields: Set<RuntimeField>,
    streamSmoothness: Float,
) {
    val theme = LocalUserTheme.current
    val isUser = msg.role == "user"
    // Commentary is checked before role, so a commentary message gets the commentary fill even
    // when its role is "user".
    val fill = when {
        msg.isCommentary -> IrisColors.bubbleCommentary
        isUser -> theme.userBubble
        else -> theme.agentBubble
    }
    // Commentary text always uses the muted colour; any other bubble takes its text colour from
    // the contrast of its fill. metaColor is that colour at 65% alpha and is used for reasoning
    // and the footer.
    val textColor = if (msg.isCommentary) IrisColors.textMuted else fill.contrastText()
    val metaColor = textColor.copy(alpha = 0.65f)
    val shape = RoundedCornerShape(14.dp)
    // The remember has no key, so the menu's open flag belongs to this call site and survives
    // recomposition while this bubble stays in composition.
    val menuOpen: MutableState<Boolean> = remember { mutableStateOf(false) }
    // When none of the three callbacks is given, no DropdownMenu is composed and a long press
    // outside selection mode does nothing.
    val hasMenu = onCopyText != null || onRequestDelete != null || onStartSelection != null

    // In selection mode the whole row, not only the bubble, toggles the message, and a selected
    // message gets a tint behind the entire row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) IrisColors.rowSelected else Color.Transparent)
            .then(if (selectionMode) Modifier.clickable(onClick = onToggleSelect) else Modifier)
            .padding(horizontal = 10.dp, vertical = 3.dp),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The check icon comes first in the row. For user messages the weighted spacer keeps the
        // icon on the left while still pushing the bubble to the right edge.
        if (selectionMode) {
            Icon(
                if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                contentDescription = if (selected) "Selected" else "Not selected",
                tint = if (selected) IrisColors.primary else IrisColors.textDim,
                modifier = Modifier.size(20.dp),
            )
            Spacer(Modifier.width(8.dp))
            if (isUser) Spacer(Modifier.weight(1f))
        }
        // The clip comes before combinedClickable so the touch feedback follows the rounded shape.
        // Outside selection mode a plain tap on the bubble does nothing.
        Surface(
            color = fill,
            contentColor = textColor,
            shape = shape,
            modifier = Modifier
                .widthIn(max = maxWidth)
                .clip(shape)
                .combinedClickable(
                    onClick = { if (selectionMode) onToggleSelect() },
                    onLongClick = when {
                        // In selection mode a long press calls onEnterSelection instead of opening
                        // the menu. A null long-click handler disables the long press entirely.
                        selectionMode -> onEnterSelection
                        hasMenu -> SetMenuOpenTrue(menuOpen)
                        else -> null
                    },
                )
                .rightClick(onRightClick = SetMenuOpenOnRightClick(menuOpen)),
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                val reasoning = msg.reasoning
                if (!reasoning.isNullOrBlank()) {
                    Reasoning(reasoning, msg, autoCollapseReasoning, metaColor)
                }
                // The text block is also composed while a reply is streaming with no text yet, so
                // MarkdownText gets isStreaming true from the first frame.
                if (msg.text.isNotEmpty() || msg.streaming) {
                    MarkdownText(
                        text = msg.text,
                        color = textColor,
                        fontSize = if (msg.isCommentary) 13.sp else 15.sp,
                        isStreaming = msg.streaming,
                        streamSmoothness = streamSmoothness,
                    )
                }
                for (m in msg.media) MediaView(m, textColor)
                Footer(msg, isUser, metaColor, showRuntimeFooter, runtimeFields, onCancel)
            }
            if (hasMenu) {
                // One close action is shared by the dismiss request and every item. Each item
                // closes the menu before running its callback.
                val close = SetMenuOpenFalse(menuOpen)
                DropdownMenu(expanded = menuOpen.value, onDismissRequest = close) {
                    if (onCopyText != null) {
                        DropdownMenuItem(text = { Text("Copy") }, onClick = { close(); onCopyText() })
                    }
                    if (onRequestDelete != null) {
                        DropdownMenuItem(text = { Text("Delete") }, onClick = { close(); onRequestDelete() })
                    }
                    if (onStartSelection != null) {
                        DropdownMenuItem(text = { Text("Select") }, onClick = { close(); onStartSelection() })
                    }
                }
            }
        }
    }
}

/**
 * Reasoning above the answer. Until the user toggles it, it stays open while the reply is still
 * thinking and closes by itself once the answer starts (or the reply ends) when
 * [autoCollapse] is on.
 */
@Composable
private fun Reasoning(reasoning: String, msg: MessageItem, autoCollapse: Boolean, color: Color) {
    // Null means the user has not toggled the reasoning, so the automatic rule decides. The state
    // is keyed by msg.id, so a different message starts over at null.
    val userChoice: MutableState<Boolean?> = remember(msg.id) { mutableStateOf(null) }
    // With autoCollapse on, a reply that is streaming with empty text gives !(true && (false ||
    // false)) = true, so reasoning is open. Once text arrives, or streaming ends, the result is
    // false and it closes. With autoCollapse off it stays open.
    val expanded = userChoice.value
        ?: !(autoCollapse && (msg.text.isNotEmpty() || !msg.streaming))
    Row(
        modifier = Modifier.clickable { userChoice.value = !expanded },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Reasoning", color = color, fontSize = 12.sp)
        Icon(
            if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
            contentDescription = if (expanded) "Collapse reasoning" else "Expand reasoning",
            tint = color,
            modifier = Modifier.size(16.dp),
        )
    }
    if (expanded) {
        Text(reasoning, color = color, fontSize = 13.sp, fontStyle = FontStyle.Italic)
    }
    Spacer(Modifier.height(4.dp))
}

/** An image with a local copy is drawn; any other file (or an image not yet pulled) is a chip. */
@Composable
private fun MediaView(media: MediaItem, color: Color) {
    val path = media.localPath
    // produceState starts at null and restarts when path changes. Only image media with a local
    // path are loaded, on the IO dispatcher and capped at 1024. Anything else, or a load that
    // yields null, keeps the value null.
    val image by produceState<ImageBitmap?>(null, path) {
        if (media.kind == KIND_IMAGE && path != null) {
            value = withContext(Dispatchers.IO) { loadScaledImage(path, maxSize = 1024) }
        }
    }
    Spacer(Modifier.height(6.dp))
    val bitmap = image
    // The chip is shown while the image loads, and for non-image files or images without a local
    // path.
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = media.filename,
            contentScale = ContentScale.Fit,
            modifier = Modifier.heightIn(max = 280.dp).clip(RoundedCornerShape(8.dp)),
        )
    } else {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(IrisColors.chip)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.AutoMirrored.Filled.InsertDriveFile, null, Modifier.size(16.dp), tint = IrisColors.textSecondary)
            Spacer(Modifier.width(6.dp))
            Text(
                media.filename, color = IrisColors.textBright, fontSize = 13.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 200.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text(formatSize(media.size), color = IrisColors.textDim, fontSize = 12.sp)
        }
    }
}

/** Time, the user's send status (a failed send retries on tap), runtime fields and, while streaming, Stop. */
@Composable
private fun Footer(
    msg: MessageItem,
    isUser: Boolean,
    color: Color,
    showRuntimeFooter: Boolean,
    runtimeFields: Set<RuntimeField>,
    onCancel: () -> Unit,
) {
    // Runtime text appears only on non-user messages with the footer enabled. Fields follow
    // RuntimeField declaration order, not set order, and fields whose read returns null are
    // skipped. For example, MODEL and COST selected with no cost gives just the model text.
    val runtime = if (showRuntimeFooter && !isUser) {
        RuntimeField.entries.filter { it in runtimeFields }.mapNotNull { it.read(msg) }.joinToString(" · ")
    } else ""
    Row(
        modifier = Modifier.padding(top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (runtime.isNotEmpty()) {
            Text(
                runtime, color = color, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            Spacer(Modifier.width(8.dp))
        }
        Text(formatTime(msg.ts), color = color, fontSize = 11.sp)
        if (isUser) {
            Spacer(Modifier.width(4.dp))
            // The pending flag overrides whatever status the message carries, so a pending message
            // always shows the clock icon.
            val status = if (msg.pending) MsgStatus.Pending else msg.status
            when (status) {
                MsgStatus.Pending -> Icon(Icons.Filled.Schedule, "Pending", Modifier.size(14.dp), tint = color)
                MsgStatus.Sent -> Icon(Icons.Filled.Done, "Sent", Modifier.size(14.dp), tint = color)
                MsgStatus.Read -> Icon(Icons.Filled.DoneAll, "Read", Modifier.size(14.dp), tint = IrisColors.statusGreen)
                MsgStatus.Failed -> Row(
                    modifier = Modifier.clickable {
                        // When AppBridge.controller is null the tap does nothing; otherwise a
                        // ChatScreenRetry is built for the controller and this message and
                        // invoked.
                        AppBridge.controller?.let { ChatScreenRetry(it, msg).invoke() }
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Failed", color = IrisColors.errorText, fontSize = 11.sp)
                    Spacer(Modifier.width(2.dp))
                    Icon(Icons.Filled.Refresh, "Retry", Modifier.size(14.dp), tint = IrisColors.errorText)
                }
            }
        }
        // Stop appears on any streaming message, user or agent, and calls onCancel.
        if (msg.streaming) {
            Spacer(Modifier.width(4.dp))
            IconButton(onClick = onCancel, modifier = Modifier.size(28.dp)) {
                Icon(Icons.Filled.Stop, "Stop", Modifier.size(18.dp), tint = color)
            }
        }
    }
}

/**
 * Units are binary and division truncates: 1536 gives "1 KB", 1048575 gives "1023 KB", and 2621440
 * gives "2 MB".
 */
private fun formatSize(bytes: Long): String = when {
    bytes >= 1024L * 1024L -> "${bytes / (1024L * 1024L)} MB"
    bytes >= 1024L -> "${bytes / 1024L} KB"
    else -> "$bytes B"
}
