package iris.ui.screens

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddComment
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp
import iris.data.ChatItem
import iris.data.MessageItem
import iris.net.GatewayClient
import iris.protocol.ChannelInfo
import iris.protocol.SearchHit
import iris.state.IrisController
import iris.state.ReadStateCollector
import iris.ui.theme.IrisColors
import iris.util.formatDayLabel
import iris.util.localDayKey
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/** Width from which the channel list is a permanent rail instead of a drawer. */
private val WIDE_LAYOUT = 840.dp

/** Scrolls the (bottom-anchored, reversed) message list to its newest row. */
internal suspend fun scrollToBottom(listState: LazyListState, instant: Boolean) {
    if (instant) listState.scrollToItem(0) else listState.animateScrollToItem(0)
}

/** Adds or removes one message from the selection; an empty selection leaves selection mode. */
internal fun toggleSelect(selectedIds: MutableState<Set<String>>, selectionMode: MutableState<Boolean>, id: String) {
    selectedIds.value = if (id in selectedIds.value) selectedIds.value - id else selectedIds.value + id
    if (selectedIds.value.isEmpty()) selectionMode.value = false
}

/** Starts selection mode with this message alone selected. */
internal fun enterSelection(selectionMode: MutableState<Boolean>, selectedIds: MutableState<Set<String>>, id: String) {
    selectionMode.value = true
    selectedIds.value = setOf(id)
}

/** Copies a message's text and shows the "已复制" toast. */
internal fun copyText(clipboard: ClipboardManager, toastMessage: MutableState<String?>, text: String) {
    clipboard.setText(AnnotatedString(text))
    toastMessage.value = "已复制"
}

/** The lane's items with a day separator before the first message of each day. */
internal fun chatRows(items: List<ChatItem>): List<ChatRow> {
    val rows = ArrayList<ChatRow>(items.size + 4)
    // A day is marked once, so out-of-order stamps never repeat a separator (or its key).
    val days = HashSet<String>()
    for (item in items) {
        val ts = (item as? MessageItem)?.ts ?: 0L
        if (ts > 0L) {
            val day = localDayKey(ts)
            if (days.add(day)) rows.add(ChatRow.Day(day, formatDayLabel(ts)))
        }
        rows.add(ChatRow.Item(item))
    }
    return rows
}

/**
 * The chat screen: channel drawer (narrow) or rail (wide), top bar, banners, todo list, the
 * message list of the current lane, the composer, and the overlays the shortcuts open.
 */
@Composable
fun ChatScreen(controller: IrisController) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val connection by controller.client.state.collectAsState()
    val gatewayStatus by controller.gatewayStatus.collectAsState()
    val typing by controller.typing.collectAsState()
    val banners by controller.banners.collectAsState()
    val lanes by controller.chat.lanes.collectAsState()
    val lane by controller.chat.currentLane.collectAsState()
    val todos by controller.chat.todos.collectAsState()
    val unread by controller.chat.unread.collectAsState()
    val channelList by controller.channels.channels.collectAsState()
    val slashCommands by controller.slashCommands.collectAsState()
    val reasoningAutoCollapse = controller.reasoningAutoCollapse.collectAsState()
    val runtimeFooterEnabled = controller.runtimeFooterEnabled.collectAsState()
    val runtimeFooterKeys = controller.runtimeFooterFields.collectAsState()
    val runtimeFooterFields = remember { derivedStateOf { RuntimeField.fromKeys(runtimeFooterKeys.value) } }
    val streamSmoothness = controller.streamSmoothness.collectAsState()
    val toolDetail = controller.toolDetail.collectAsState()

    // Overlays (ShortcutsKeyHandler opens and closes them); showPicker is the channel icon editor.
    val showSearch = remember { mutableStateOf(false) }
    val showPicker = remember { mutableStateOf(false) }
    val showPalette = remember { mutableStateOf(false) }
    val showNewChannel = remember { mutableStateOf(false) }
    val showNewThread = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    val input = remember { mutableStateOf("") }
    val composerFocused = remember { mutableStateOf(false) }
    val composerFocus = remember { FocusRequester() }
    val rootFocus = remember { FocusRequester() }
    // Message selection.
    val selectionMode = remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val deleteConfirmFromMenu = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val toastMessage = remember { mutableStateOf<String?>(null) }
    // Channel dialogs and menus.
    val renameTarget = remember { mutableStateOf<ChannelInfo?>(null) }
    val iconTarget = remember { mutableStateOf<ChannelInfo?>(null) }
    val deleteTarget = remember { mutableStateOf<ChannelInfo?>(null) }
    val titleMenuOpen = remember { mutableStateOf(false) }
    val moreMenuOpen = remember { mutableStateOf(false) }
    val railCursor = remember { mutableIntStateOf(-1) }
    // Message list.
    val listState = rememberLazyListState()
    val isAtBottom = remember { mutableStateOf(true) }
    val listAlpha = remember { Animatable(0f) }
    val drawerState = rememberDrawerState(DrawerValue.Closed)

    val (chatId, threadId) = controller.chat.parseLane(lane)
    val currentChannel = channelList.firstOrNull { it.chatId == chatId }
    val titleChannel = threadId?.let { t -> channelList.firstOrNull { it.chatId == t } } ?: currentChannel
    val currentChatId = threadId ?: chatId
    val rows = remember(lanes[lane]) { chatRows(lanes[lane].orEmpty()) }
    // The list is drawn bottom-up, so the newest row is index 0.
    val reversed = remember(rows) { rows.asReversed() }
    val slashDrawer = remember(slashCommands, input.value) { slashMatches(slashCommands, input.value) }
    // Base channels, each followed by its threads.
    val listEntries = remember(channelList) {
        controller.channels.channelsForDrawer().flatMap { listOf(it) + controller.channels.threadsFor(it.chatId) }
    }
    // Unread per row: a thread lane counts under the thread's id.
    val channelUnread = remember(unread) {
        unread.mapKeys { (key, _) -> controller.chat.parseLane(key).let { it.second ?: it.first } }
    }

    // Channel actions shared by the drawer, the rail, the title menu and the palette.
    val onOpen: (ChannelInfo) -> Unit = remember {
        { ch ->
            val parent = ch.parentChatId
            if (ch.kind == "thread" && parent != null) controller.openThread(parent, ch.chatId) else controller.openChannel(ch.chatId)
        }
    }
    val onRename: (ChannelInfo) -> Unit = remember { { ch -> renameTarget.value = ch } }
    val onToggleFavorite: (ChannelInfo) -> Unit = remember { { ch -> controller.setChannelFavorite(ch.chatId, !ch.favorite) } }
    val onEditIcon: (ChannelInfo) -> Unit = remember {
        { ch ->
            iconTarget.value = ch
            showPicker.value = true
        }
    }
    val onToggleAutomation: (ChannelInfo) -> Unit = remember { { ch -> controller.setChannelAutomation(ch.chatId, !ch.automation) } }
    val onDelete: (ChannelInfo) -> Unit = remember { { ch -> deleteTarget.value = ch } }
    val onJump: (SearchHit) -> Unit = remember {
        { hit ->
            val thread = hit.threadId
            if (thread != null) controller.openThread(hit.chatId, thread) else controller.openChannel(hit.chatId)
            showSearch.value = false
        }
    }
    // A picked image becomes the icon of the channel being edited.
    val iconLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val target = iconTarget.value
        if (uri != null && target != null) {
            scope.launch(Dispatchers.IO) {
                val picked = copyPickedUri(context, uri) ?: return@launch
                updateChannelIcon(picked, controller, target)
                File(picked.path).delete()
            }
        }
    }

    val keyHandler = ShortcutsKeyHandler(
        currentChannel, slashDrawer.isNotEmpty(), composerFocus,
        showSearch, showPicker, showPalette, showNewChannel, showNewThread, showSettings,
        input, composerFocused,
    )
    val anyOverlay = showSearch.value || showPalette.value || showSettings.value
    // Keys reach the handler only while something in the window has focus: the screen takes it
    // back when an overlay closes, unless the composer has it.
    LaunchedEffect(anyOverlay) {
        if (!anyOverlay && !composerFocused.value) runCatching { rootFocus.requestFocus() }
    }
    LaunchedEffect(showPalette.value || input.value.startsWith("/")) {
        if ((showPalette.value || input.value.startsWith("/")) && slashCommands.isEmpty()) controller.requestCommandsCatalog()
    }
    // A new lane starts at its newest message with an empty selection, and its at-bottom state
    // drives the jump button and the read state.
    LaunchedEffect(lane) {
        selectionMode.value = false
        selectedIds.value = emptySet()
        listAlpha.snapTo(0f)
        scrollToBottomOnStart(listState)
        fadeIn(listAlpha)
    }
    LaunchedEffect(lane) {
        val atBottom = snapshotFlow { !listState.canScrollBackward }.onEach { controller.currentLaneAtBottom = it }
        launch { atBottom.collect(AtBottomCollector(isAtBottom)) }
        atBottom.collect(ReadStateCollector(controller))
    }
    // Follow new rows while the list was at the bottom when they arrived.
    val follow = isAtBottom.value
    LaunchedEffect(rows.lastOrNull()?.key) {
        if (follow) scrollToBottomNow(listState)
    }
    LaunchedEffect(toastMessage.value) {
        if (toastMessage.value != null) {
            delay(1500)
            toastMessage.value = null
        }
    }

    @Composable
    fun TopBar(wide: Boolean) {
        Row(
            Modifier.fillMaxWidth().background(IrisColors.surface).padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (!wide) {
                IconButton(onClick = { scope.launch { openDrawer(drawerState) } }) { Icon(Icons.Filled.Menu, "Channels") }
            }
            Box(Modifier.weight(1f)) {
                Row(
                    Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = SetMenuOpenTrue(titleMenuOpen)).padding(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (titleChannel != null && wide) {
                        ChannelAvatar(titleChannel, 32.dp)
                        Spacer(Modifier.width(8.dp))
                    }
                    Column {
                        Text(
                            titleChannel?.name ?: currentChatId,
                            color = IrisColors.textBright,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        val (status, dot) = when (connection) {
                            is GatewayClient.State.Connected ->
                                (gatewayStatus ?: "online") to (if (gatewayStatus == null || gatewayStatus == "online") IrisColors.statusGreen else IrisColors.statusAmber)
                            GatewayClient.State.Connecting -> "connecting…" to IrisColors.statusAmber
                            GatewayClient.State.Reconnecting -> "reconnecting…" to IrisColors.statusAmber
                            else -> "offline" to IrisColors.statusRed
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
                            Spacer(Modifier.width(4.dp))
                            Text(
                                if (typing) "$status · typing…" else status,
                                color = IrisColors.textMuted,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
                if (titleChannel != null) {
                    ChannelContextMenu(
                        expanded = titleMenuOpen.value,
                        onDismiss = SetMenuOpenFalse(titleMenuOpen),
                        channel = titleChannel,
                        onRename = RenameChannelAction(onRename, titleChannel),
                        onToggleFavorite = ToggleFavoriteAction(onToggleFavorite, titleChannel),
                        onEditIcon = EditIconAction(onEditIcon, titleChannel),
                        onToggleAutomation = ToggleAutomationAction(onToggleAutomation, titleChannel),
                        onDelete = DeleteChannelAction(onDelete, titleChannel),
                    )
                }
            }
            // New threads hang off a default channel, as with Ctrl+T.
            if (currentChannel?.isDefault == true) {
                IconButton(onClick = { showNewThread.value = true }) { Icon(Icons.Filled.AddComment, "New thread") }
            }
            IconButton(onClick = { showSearch.value = true }) { Icon(Icons.Filled.Search, "Search") }
            IconButton(onClick = { showSettings.value = true }) { Icon(Icons.Filled.Settings, "Settings") }
            Box {
                IconButton(onClick = SetMenuOpenTrue(moreMenuOpen)) { Icon(Icons.Filled.MoreVert, "More") }
                DropdownMenu(expanded = moreMenuOpen.value, onDismissRequest = SetMenuOpenFalse(moreMenuOpen)) {
                    @Composable
                    fun item(label: String, action: () -> Unit) =
                        DropdownMenuItem(text = { Text(label) }, onClick = { moreMenuOpen.value = false; action() })
                    item("New channel") { showNewChannel.value = true }
                    if (currentChannel != null && !currentChannel.isDefault && threadId == null) {
                        item("Set as default") { controller.setDefaultChannel(currentChannel.chatId) }
                    }
                    item("Refresh channels") { controller.refreshChannels() }
                    item("Command palette") { showPalette.value = true }
                }
            }
        }
    }

    @Composable
    fun SelectionBar() {
        Row(
            Modifier.fillMaxWidth().background(IrisColors.chipSelected).padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = {
                selectionMode.value = false
                selectedIds.value = emptySet()
            }) { Icon(Icons.Filled.Close, "Cancel") }
            Text("${selectedIds.value.size} selected", Modifier.weight(1f), color = IrisColors.textBright)
            IconButton(
                onClick = {
                    deleteConfirmFromMenu.value = false
                    showDeleteConfirm.value = true
                },
                enabled = selectedIds.value.isNotEmpty(),
            ) { Icon(Icons.Filled.Delete, "Delete") }
        }
    }

    @Composable
    fun ChatPane(wide: Boolean, modifier: Modifier) {
        Column(modifier) {
            if (selectionMode.value) SelectionBar() else TopBar(wide)
            for (b in banners) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (b.persistent) IrisColors.chipSelected else IrisColors.panel)
                        .clickable(enabled = b.chatId != null) {
                            val bannerChat = b.chatId ?: return@clickable
                            val bannerThread = b.threadId
                            if (bannerThread != null) controller.openThread(bannerChat, bannerThread) else controller.openChannel(bannerChat)
                            controller.dismissBanner(b.id)
                        }
                        .padding(start = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(b.title, color = IrisColors.textBright, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                        if (b.body.isNotBlank()) Text(b.body, color = IrisColors.textSecondary, fontSize = 13.sp, maxLines = 3)
                    }
                    IconButton(onClick = { controller.dismissBanner(b.id) }) { Icon(Icons.Filled.Close, "Dismiss") }
                }
            }
            val laneTodos = todos[lane].orEmpty()
            if (laneTodos.isNotEmpty()) {
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp)
                        .clip(RoundedCornerShape(8.dp)).background(IrisColors.panel).padding(8.dp),
                ) {
                    Text("Tasks", color = IrisColors.textMuted, fontSize = 12.sp)
                    for (t in laneTodos) {
                        val done = t.status == "completed"
                        val mark = when (t.status) {
                            "completed" -> "☑"
                            "in_progress" -> "▶"
                            else -> "☐"
                        }
                        Text(
                            "$mark ${t.content}",
                            color = if (done) IrisColors.textDim else IrisColors.textBright,
                            fontSize = 13.sp,
                            textDecoration = if (done) TextDecoration.LineThrough else null,
                        )
                    }
                }
            }
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                val rowContent = ChatRowItemContent(
                    reversed, min(maxWidth * 0.85f, 680.dp), controller, clipboard, reasoningAutoCollapse,
                    selectionMode, selectedIds, toastMessage, deleteConfirmFromMenu, showDeleteConfirm,
                    runtimeFooterEnabled, runtimeFooterFields, streamSmoothness, toolDetail,
                )
                LazyColumn(
                    state = listState,
                    reverseLayout = true,
                    modifier = Modifier.fillMaxSize().graphicsLayer { alpha = listAlpha.value },
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
                ) {
                    items(
                        reversed.size,
                        key = ItemKey({ (it as ChatRow).key }, reversed),
                        contentType = ItemContentType({ if (it is ChatRow.Day) "day" else (it as ChatRow.Item).item::class.simpleName }, reversed),
                    ) { index ->
                        with(rowContent) { invoke(index) }
                    }
                }
                if (!isAtBottom.value) {
                    SmallFloatingActionButton(
                        onClick = { scope.launch { scrollToBottom(listState, false) } },
                        modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp),
                        containerColor = IrisColors.surface,
                    ) {
                        Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.ArrowDownward, "Scroll to bottom")
                            UnreadBadge(unread[lane] ?: 0)
                        }
                    }
                }
            }
            ChatComposer(controller, input, composerFocus, composerFocused, slashDrawer) {
                scope.launch { scrollToBottomNow(listState) }
            }
        }
    }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .onPreviewKeyEvent(keyHandler)
            .focusRequester(rootFocus)
            .focusable(),
    ) {
        val wide = maxWidth >= WIDE_LAYOUT
        if (wide) {
            Row(Modifier.fillMaxSize()) {
                // The rail's cursor moves with the arrow keys while the rail has focus; Enter opens.
                Column(
                    Modifier
                        .width(280.dp)
                        .fillMaxHeight()
                        .background(IrisColors.panel)
                        .onKeyEvent { e ->
                            if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
                            when (e.key) {
                                Key.DirectionDown -> railCursor.intValue = (railCursor.intValue + 1).coerceAtMost(listEntries.size - 1)
                                Key.DirectionUp -> railCursor.intValue = (railCursor.intValue - 1).coerceAtLeast(0)
                                Key.Enter -> listEntries.getOrNull(railCursor.intValue)?.let(onOpen)
                                else -> return@onKeyEvent false
                            }
                            true
                        }
                        .focusable(),
                ) {
                    ChannelListHeader(onNewChannel = { showNewChannel.value = true }, onRefresh = controller::refreshChannels)
                    val railItem = ChannelRailItem(
                        listEntries, currentChatId, listEntries, railCursor.intValue,
                        onOpen, onRename, onToggleFavorite, onEditIcon, onToggleAutomation, onDelete, channelUnread,
                    )
                    val railKey = ChannelRailKeyAt({ (it as ChannelInfo).chatId }, listEntries)
                    LazyColumn(Modifier.weight(1f).padding(horizontal = 6.dp)) {
                        items(listEntries.size, key = { railKey(it)!! }, contentType = ChannelRailContentTypeAt(ChannelRailNullKey, listEntries)) { i ->
                            railItem(this, i)
                        }
                    }
                }
                VerticalDivider(color = IrisColors.divider)
                ChatPane(true, Modifier.weight(1f).fillMaxHeight())
            }
        } else {
            // Every drawer action closes the drawer; each place has its own closeDrawer function.
            val drawerOpen: (ChannelInfo) -> Unit = { onOpen(it); scope.launch { closeDrawerAfterOpen(drawerState) } }
            val drawerRename: (ChannelInfo) -> Unit = { onRename(it); scope.launch { closeDrawerAfterRename(drawerState) } }
            val drawerFavorite: (ChannelInfo) -> Unit = { onToggleFavorite(it); scope.launch { closeDrawerAfterFavorite(drawerState) } }
            val drawerIcon: (ChannelInfo) -> Unit = { onEditIcon(it); scope.launch { closeDrawerAfterEditIcon(drawerState) } }
            val drawerAutomation: (ChannelInfo) -> Unit = { onToggleAutomation(it); scope.launch { closeDrawerAfterAutomation(drawerState) } }
            val drawerDelete: (ChannelInfo) -> Unit = { onDelete(it); scope.launch { closeDrawerAfterDelete(drawerState) } }
            ModalNavigationDrawer(
                drawerState = drawerState,
                drawerContent = {
                    ModalDrawerSheet(Modifier.width(300.dp), drawerContainerColor = IrisColors.panel) {
                        ChannelListHeader(
                            onNewChannel = {
                                showNewChannel.value = true
                                scope.launch { closeDrawerAfterNewChannel(drawerState) }
                            },
                            onRefresh = controller::refreshChannels,
                        )
                        val drawerKey = ItemKeyAt({ (it as ChannelInfo).chatId }, listEntries)
                        LazyColumn(Modifier.padding(horizontal = 6.dp)) {
                            items(listEntries.size, key = { drawerKey(it)!! }, contentType = ItemContentTypeAt(NullItemKey, listEntries)) { index ->
                                ChannelDrawerItemContent(
                                    listEntries, currentChatId, drawerOpen, drawerRename, drawerFavorite,
                                    drawerIcon, drawerAutomation, drawerDelete, channelUnread, index,
                                )
                            }
                        }
                    }
                },
            ) {
                ChatPane(false, Modifier.fillMaxSize())
            }
            BackHandler(enabled = drawerState.isOpen) { scope.launch { closeDrawerOnBack(drawerState) } }
        }

        if (showSearch.value) {
            SearchOverlay(controller, onJump, onClose = { showSearch.value = false })
        }
        if (showPalette.value) {
            val entries = buildList {
                for (cmd in slashCommands) {
                    add(PaletteEntry("/${cmd.name}", cmd.description) {
                        input.value = "/${cmd.name} "
                        composerFocus.requestFocus()
                    })
                }
                add(PaletteEntry("New channel", "Ctrl+N") { showNewChannel.value = true })
                if (currentChannel?.isDefault == true) add(PaletteEntry("New thread", "Ctrl+T") { showNewThread.value = true })
                add(PaletteEntry("Search messages", "Ctrl+F") { showSearch.value = true })
                add(PaletteEntry("Open settings", "") { showSettings.value = true })
                add(PaletteEntry("Refresh channels", "") { controller.refreshChannels() })
                if (titleChannel != null) {
                    if (!titleChannel.isDefault && titleChannel.kind != "thread") {
                        add(PaletteEntry("Set as default channel", titleChannel.name) { controller.setDefaultChannel(titleChannel.chatId) })
                    }
                    add(PaletteEntry("Rename channel", titleChannel.name) { onRename(titleChannel) })
                    add(PaletteEntry("Change channel icon", titleChannel.name, ChannelEditIconAction(onEditIcon, titleChannel)))
                    add(PaletteEntry("Toggle automation", titleChannel.name, ChannelToggleAutomationAction(onToggleAutomation, titleChannel)))
                    add(PaletteEntry("Delete channel", titleChannel.name, ChannelDeleteAction(onDelete, titleChannel)))
                }
                for (ch in listEntries) add(PaletteEntry("Open ${ch.name}", ch.kind, OpenChannelAction(onOpen, ch)))
            }
            CommandPalette(entries, onDismiss = { showPalette.value = false })
        }
        if (showSettings.value) {
            SettingsOverlay(controller, onDismiss = { showSettings.value = false })
        }
        val toast = toastMessage.value
        if (toast != null) {
            Surface(
                Modifier.align(Alignment.BottomCenter).padding(bottom = 120.dp),
                shape = RoundedCornerShape(16.dp),
                color = Color.Black.copy(alpha = 0.85f),
            ) {
                Text(toast, Modifier.padding(horizontal = 14.dp, vertical = 8.dp), color = Color.White)
            }
        }
    }

    // Dialogs.
    if (showDeleteConfirm.value) {
        val n = selectedIds.value.size
        ConfirmDeleteDialog(
            title = if (n == 1) "Delete this message?" else "Delete $n messages?",
            onConfirm = {
                controller.deleteMessages(selectedIds.value.toList())
                selectionMode.value = false
                selectedIds.value = emptySet()
            },
            onDismiss = {
                showDeleteConfirm.value = false
                // A delete asked from a bubble's menu selected only that bubble: drop it again.
                if (deleteConfirmFromMenu.value) {
                    selectionMode.value = false
                    selectedIds.value = emptySet()
                }
                deleteConfirmFromMenu.value = false
            },
        )
    }
    if (showNewChannel.value) {
        NameDialog("New channel", "", "Create", { controller.createChannel(it) }, { showNewChannel.value = false })
    }
    if (showNewThread.value && currentChannel != null) {
        NameDialog("New thread", "", "Create", { controller.createThread(it, currentChannel.chatId) }, { showNewThread.value = false })
    }
    renameTarget.value?.let { ch ->
        NameDialog("Rename channel", ch.name, "Rename", { controller.renameChannel(ch.chatId, it) }, { renameTarget.value = null })
    }
    deleteTarget.value?.let { ch ->
        ConfirmDeleteDialog("Delete ${ch.name}?", { controller.deleteChannel(ch.chatId) }, { deleteTarget.value = null })
    }
    val iconChannel = iconTarget.value
    if (showPicker.value && iconChannel != null) {
        ChannelIconDialog(
            iconChannel,
            onSave = { icon, color -> controller.setChannelIcon(iconChannel.chatId, icon, color) },
            onPickImage = { iconLauncher.launch("image/*") },
            onDismiss = { showPicker.value = false },
        )
    }
}
