package iris.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iris.protocol.ChannelInfo
import iris.ui.rightClick
import iris.ui.theme.IrisColors

/**
 * Renders the row at index in items, with a highlight, badges and a context menu. index must be
 * within the bounds of items, or items[index] throws.
 */
@Composable
internal fun LazyItemScope.ChannelDrawerItemContent(
    items: List<ChannelInfo>,
    currentChatId: String?,
    onOpen: (ChannelInfo) -> Unit,
    onRename: (ChannelInfo) -> Unit,
    onToggleFavorite: (ChannelInfo) -> Unit,
    onEditIcon: (ChannelInfo) -> Unit,
    onToggleAutomation: (ChannelInfo) -> Unit,
    onDelete: (ChannelInfo) -> Unit,
    channelUnread: Map<String, Int>,
    index: Int,
) {
    val ch = items[index]
    val isCurrent = ch.chatId == currentChatId
    // The menu state belongs to this composition slot and has no key, so it is not reset when a
    // different channel is shown here.
    var menuOpen by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (isCurrent) IrisColors.chipSelected else Color.Transparent)
            .combinedClickable(
                // Long press and right click both open the context menu.
                onLongClick = remember { { menuOpen = true } },
                onClick = remember(onOpen, ch) {
                    { onOpen(ch) }
                },
            )
            .rightClick(remember { { menuOpen = true } })
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ChannelAvatar(ch, size = 28.dp)
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the name the leftover width, so a long name is cut with an ellipsis
            // instead of pushing the badges off the row.
            Text(
                ch.name,
                modifier = Modifier.weight(1f),
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            ChannelBadges(ch)
            // Channels missing from channelUnread count as zero.
            val unread = channelUnread[ch.chatId] ?: 0
            UnreadBadge(unread)
        }
        ChannelContextMenu(
            expanded = menuOpen,
            onDismiss = remember { { menuOpen = false } },
            channel = ch,
            onRename = remember(onRename, ch) {
                { onRename(ch) }
            },
            onToggleFavorite = remember(onToggleFavorite, ch) {
                { onToggleFavorite(ch) }
            },
            onEditIcon = remember(onEditIcon, ch) {
                { onEditIcon(ch) }
            },
            onToggleAutomation = remember(onToggleAutomation, ch) {
                { onToggleAutomation(ch) }
            },
            onDelete = remember(onDelete, ch) {
                { onDelete(ch) }
            },
        )
    }
}
