/*
 * Builds the channel visuals and dialogs used by the channel rows and the chat title: avatar,
 * badges, unread pill, context menu, list header, and the name, delete and icon dialogs. A
 * channel's icon string has two uses, decided by length: up to 16 characters it is drawn as emoji
 * text, and longer strings are decoded as a base64 image. The icon dialog keeps typed emoji within
 * that limit. Each dialog calls onDismiss itself after its confirm action.
 */
package iris.ui.screens

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import iris.platform.AndroidMediaSingletons
import iris.protocol.ChannelInfo
import iris.ui.theme.IrisColors
import iris.ui.theme.avatarColor
import iris.ui.theme.contrastText

/** Colours offered for a channel icon, as the "#RRGGBB" strings the gateway stores. */
private val ICON_COLORS = listOf("#4F7CFF", "#4CAF50", "#FFC107", "#F44336", "#9C27B0", "#00BCD4")

/** "#RRGGBB" (or "#AARRGGBB") to a Color; null when absent or unreadable. */
internal fun parseChannelColor(color: String?): Color? =
    color?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() }

/**
 * The channel's icon: a base64 image (set through updateChannelIcon), else an emoji, else its
 * initial on its colour or on avatarColor of its name.
 */
@Composable
internal fun ChannelAvatar(ch: ChannelInfo, size: Dp) {
    val icon = ch.icon
    // Short icons are emoji; longer ones are tried as a base64 image.
    val image = remember(icon) {
        // remember is keyed on icon, so the decode runs again only when the icon string changes.
        // Example: a two-character emoji gives null here and is drawn as text below.
        if (icon == null || icon.length <= 16) null
        else runCatching {
            // A data URL such as "data:image/png;base64,AAAA" keeps only what follows "base64,"; a
            // string without that marker is decoded whole, since substringAfter returns the input
            // when the delimiter is missing.
            val bytes = Base64.decode(icon.substringAfter("base64,"), Base64.DEFAULT)
            // Bad base64 throws and is caught by runCatching, and bytes that are not an image give
            // null; either way, a long icon that fails here falls to the text branch below and is
            // shown as its raw string.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }.getOrNull()
    }
    // An explicit colour comes first, with a fallback derived from the name; an unreadable colour
    // string also takes the fallback.
    val fill = parseChannelColor(ch.color) ?: avatarColor(ch.name)
    // The fill shows only behind a letter or emoji; an image sits on the neutral chip colour
    // instead.
    Box(
        Modifier.size(size).clip(CircleShape).background(if (image == null) fill else IrisColors.chip),
        contentAlignment = Alignment.Center,
    ) {
        when {
            image != null -> Image(image, ch.name, Modifier.size(size), contentScale = ContentScale.Crop)
            // Text size follows the avatar: a 40dp avatar gets a 20sp emoji, or an 18sp initial in
            // the branch below.
            !icon.isNullOrBlank() -> Text(icon, fontSize = (size.value * 0.5f).sp)
            else -> Text(
                ch.name.take(1).uppercase(),
                color = fill.contrastText(),
                fontSize = (size.value * 0.45f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** Small marks after a channel's name: default, favourite, automation, thread. */
@Composable
internal fun ChannelBadges(ch: ChannelInfo) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Each badge is independent, so a channel may show any number of them, always in this
        // order.
        if (ch.isDefault) Icon(Icons.Filled.Home, "Default channel", Modifier.size(14.dp), tint = IrisColors.primary)
        if (ch.favorite) Icon(Icons.Filled.Star, "Favourite", Modifier.size(14.dp), tint = IrisColors.statusAmber)
        if (ch.automation) Icon(Icons.Filled.SmartToy, "Automation", Modifier.size(14.dp), tint = IrisColors.textDim)
        if (ch.kind == "thread") Icon(Icons.Filled.Forum, "Thread", Modifier.size(14.dp), tint = IrisColors.textDim)
    }
}

/** Unread count pill; nothing for zero. */
@Composable
internal fun UnreadBadge(count: Int) {
    // Negative counts are hidden as well.
    if (count <= 0) return
    Box(
        Modifier
            .padding(start = 6.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(IrisColors.primary)
            .padding(horizontal = 6.dp, vertical = 1.dp)
            .semantics { contentDescription = "$count unread" },
    ) {
        Text("$count", color = Color.White, fontSize = 11.sp)
    }
}

/** Per-channel menu of the drawer and rail rows (and of the chat title). */
@Composable
internal fun ChannelContextMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    channel: ChannelInfo,
    onRename: () -> Unit,
    onToggleFavorite: () -> Unit,
    onEditIcon: () -> Unit,
    onToggleAutomation: () -> Unit,
    onDelete: () -> Unit,
) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        // Every item closes the menu first and then runs its action, so the menu is already
        // closing when an action opens a dialog.
        @Composable
        fun item(label: String, action: () -> Unit) =
            DropdownMenuItem(text = { Text(label) }, onClick = { onDismiss(); action() })
        item("Rename", onRename)
        // Labels name the action from the current state; the toggle callbacks get no value, so
        // they must read the state themselves.
        item(if (channel.favorite) "Unfavourite" else "Favourite", onToggleFavorite)
        item("Change icon", onEditIcon)
        item(if (channel.automation) "Automation off" else "Automation on", onToggleAutomation)
        item("Delete channel", onDelete)
    }
}

/** Title row of the channel list with its new-channel and refresh buttons. */
@Composable
internal fun ChannelListHeader(onNewChannel: () -> Unit, onRefresh: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight pushes the two buttons to the row's end.
        Text("Channels", Modifier.weight(1f), fontWeight = FontWeight.Bold, color = IrisColors.textBright)
        IconButton(onClick = onNewChannel) { Icon(Icons.Filled.Add, "New channel") }
        IconButton(onClick = onRefresh) { Icon(Icons.Filled.Refresh, "Refresh channels") }
    }
}

/**
 * Dialogs holding a text field size themselves: the field's 280dp minimum is wider than the platform's
 * first trial width (320dp less the dialog's padding), and a dialog window measured at both widths
 * was laid out again on every frame, so it never settled.
 */
private val textFieldDialog = DialogProperties(usePlatformDefaultWidth = false)

/** One-field dialog for a channel or thread name; empty names are not confirmed. */
@Composable
internal fun NameDialog(
    title: String,
    initial: String,
    confirmLabel: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Not keyed on initial: the field keeps what the user typed even if initial changes while the
    // dialog is shown.
    val name = remember { mutableStateOf(initial) }
    // Confirm is enabled only for non-blank text, but onConfirm gets the text as typed,
    // surrounding spaces included; for example, "  Team " is passed unchanged.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                label = { Text("Name") },
                singleLine = true,
            )
        },
        confirmButton = {
            Button(onClick = { onConfirm(name.value); onDismiss() }, enabled = name.value.isNotBlank()) {
                Text(confirmLabel)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        properties = textFieldDialog,
    )
}

/** Yes/no dialog for deleting something. */
@Composable
internal fun ConfirmDeleteDialog(title: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // This dialog has no text field, so it keeps the platform's default width.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        confirmButton = { Button(onClick = { onConfirm(); onDismiss() }) { Text("Delete") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * Channel icon editor: an emoji and a colour (setChannelIcon), or a picked image (onPickImage,
 * which goes through updateChannelIcon). An empty emoji clears the icon.
 */
@Composable
internal fun ChannelIconDialog(
    channel: ChannelInfo,
    onSave: (icon: String?, color: String?) -> Unit,
    onPickImage: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Only emoji-length icons prefill the field. For an image icon the field starts empty, so
    // pressing Save without typing sends a null icon and clears the image.
    val emoji = remember { mutableStateOf(channel.icon?.takeIf { it.length <= 16 } ?: "") }
    // Starts at the stored colour, which may be null or outside ICON_COLORS; in that case no
    // swatch is ringed.
    val color = remember { mutableStateOf(channel.color) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Channel icon") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Input is cut to 16 characters (UTF-16 units), the limit under which
                // ChannelAvatar treats an icon as emoji, so typed text is never tried as image
                // data.
                OutlinedTextField(
                    value = emoji.value,
                    onValueChange = { emoji.value = it.take(16) },
                    label = { Text("Emoji") },
                    singleLine = true,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (c in ICON_COLORS) {
                        // The !! holds because each ICON_COLORS entry is a valid "#RRGGBB"; the
                        // chosen swatch gets a white ring.
                        Box(
                            Modifier
                                .size(28.dp)
                                .clip(CircleShape)
                                .background(parseChannelColor(c)!!)
                                .border(2.dp, if (c == color.value) Color.White else Color.Transparent, CircleShape)
                                .clickable { color.value = c }
                                .semantics { contentDescription = "Colour $c" },
                        )
                    }
                }
                // The picker is started before the dialog closes; this dialog's Save plays no part
                // in the picked image.
                TextButton(onClick = { onPickImage(); onDismiss() }, content = AndroidMediaSingletons.chooseImageLabel)
            }
        },
        confirmButton = {
            Button(onClick = { onSave(emoji.value.trim().ifBlank { null }, color.value); onDismiss() }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        properties = textFieldDialog,
    )
}

