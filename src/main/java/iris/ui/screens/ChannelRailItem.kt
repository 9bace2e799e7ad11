/*
 * Renders one row of the channel rail as a callable composable, taking the channel from items by
 * the index the lazy list passes in. Highlighting compares chat ids: a row whose chatId equals
 * currentChatId is the open channel, while the cursor is looked up by selectedIndex in the
 * separate channels list. Each row keeps its own menu-open state, which a long press or right
 * click sets and the menu's dismiss clears. Every menu action is forwarded to its callback with
 * this row's channel.
 */
package iris.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
 * A channel's row in the left rail. Shows:
 * - a side bar in the primary colour while the channel is open
 * - a 28dp avatar
 * - the name (ellipsized)
 * - the channel's badges
 * - an UnreadBadge with the count
 * A click opens the channel; a long press or right click opens the actions menu
 * (rename, favourite, icon, automation, delete).
 */
internal class ChannelRailItem(
    private val items: List<ChannelInfo>,
    private val currentChatId: String?,
    private val channels: List<ChannelInfo>,
    private val selectedIndex: Int,
    private val onOpen: (ChannelInfo) -> Unit,
    private val onRename: (ChannelInfo) -> Unit,
    private val onToggleFavorite: (ChannelInfo) -> Unit,
    private val onEditIcon: (ChannelInfo) -> Unit,
    private val onToggleAutomation: (ChannelInfo) -> Unit,
    private val onDelete: (ChannelInfo) -> Unit,
    private val channelUnread: Map<String, Int>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items; an out-of-range index
        // throws.
        val ch: ChannelInfo = items[index]
        val isActiveChannel: Boolean = ch.chatId == currentChatId
        // getOrNull turns an out-of-range selectedIndex, such as -1, into null, so no row matches
        // as the cursor.
        val isCursor: Boolean = ch.chatId == channels.getOrNull(selectedIndex)?.chatId
        // Remembered without keys, so the menu stays open or closed across recompositions of this
        // row and starts closed.
        val showMenu: MutableState<Boolean> = remember { mutableStateOf(false) }
        // One remembered lambda serves both long press and right click, so both paths open the
        // same menu.
        val openMenu: () -> Unit = remember { { showMenu.value = true } }
        // The when picks the first match: a row that is both the open channel and under the cursor
        // gets chipSelected, not rowSelected.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(when { isActiveChannel -> IrisColors.chipSelected
                isCursor -> IrisColors.rowSelected
                else -> Color.Transparent })
                .combinedClickable(onClick = remember(onOpen, ch) { { onOpen(ch) } }, onLongClick = openMenu)
                .rightClick(onRightClick = openMenu)
                .padding(horizontal = 10.dp, vertical = 6.dp)
        ) {
            SingleChannelContent(ch, isActiveChannel)
            ChannelContextMenu(
                expanded = showMenu.value,
                onDismiss = remember { { showMenu.value = false } },
                channel = ch,
                onRename = remember(onRename, ch) { { onRename(ch) } },
                onToggleFavorite = remember(onToggleFavorite, ch) { { onToggleFavorite(ch) } },
                onEditIcon = remember(onEditIcon, ch) { { onEditIcon(ch) } },
                onToggleAutomation = remember(onToggleAutomation, ch) { { onToggleAutomation(ch) } },
                onDelete = remember(onDelete, ch) { { onDelete(ch) } }
            )
        }
    }

    @Composable
    private fun SingleChannelContent(
        ch: ChannelInfo,
        isActiveChannel: Boolean
    ) {
        // Side bar in the primary colour marking the open channel
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The bar always takes 3dp and only its colour changes, so avatars and names line up
            // whether or not the row is open.
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(22.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(if (isActiveChannel) IrisColors.primary else Color.Transparent)
            )
            Spacer(Modifier.width(8.dp))
            ChannelAvatar(ch, size = 28.dp)
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the name all width left after the fixed parts, so long names
            // ellipsize instead of pushing the badges out.
            Text(
                text = ch.name,
                color = if (isActiveChannel) IrisColors.primary else IrisColors.onSurface,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.weight(1f)
            )
            ChannelBadges(ch)
            // A channel with no entry in channelUnread counts as zero unread.
            val unread: Int = channelUnread[ch.chatId] ?: 0
            UnreadBadge(count = unread)
        }
    }
}
