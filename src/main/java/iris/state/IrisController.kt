package iris.state

import iris.data.ChannelStore
import iris.data.ChatDb
import iris.data.ChatStore
import iris.data.MediaItem
import iris.data.MessageItem
import iris.data.MsgStatus
import iris.data.SecureStore
import iris.media.MediaCache
import iris.media.kindFromMime
import iris.net.GatewayClient
import iris.platform.PickedFile
import iris.platform.appDataDir
import iris.platform.createCacheDriver
import iris.platform.isAppForeground
import iris.platform.postSystemNotification
import iris.protocol.Frame
import iris.protocol.HIGH_PRIORITY_NOTIF_KINDS
import iris.protocol.HistoryMessage
import iris.protocol.MediaOfferPayload
import iris.protocol.SearchHit
import iris.protocol.SlashCommand
import iris.protocol.channelCreateFrame
import iris.protocol.channelDeleteFrame
import iris.protocol.channelFavoriteFrame
import iris.protocol.channelIconFrame
import iris.protocol.channelListFrame
import iris.protocol.channelRenameFrame
import iris.protocol.channelSetAutomationFrame
import iris.protocol.channelSetDefaultFrame
import iris.protocol.commandsCatalogFrame
import iris.protocol.historyFrame
import iris.protocol.messageDeleteFrame
import iris.protocol.messageStopFrame
import iris.protocol.pickerSelectFrame
import iris.protocol.searchFrame
import iris.protocol.syncFrame
import iris.ui.theme.Backdrop
import iris.ui.theme.BackgroundMode
import iris.ui.theme.UserTheme
import iris.util.IrisLog
import iris.util.STREAM_SMOOTHNESS_MAX
import iris.util.STREAM_SMOOTHNESS_MIN
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random
import kotlin.random.asKotlinRandom
import kotlin.time.TimeMark
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

// System messages posted around a gateway restart.
internal const val GATEWAY_RESTARTING_MSG =
    "⚠️ Gateway restarting — Your current task will be interrupted. " +
        "Send any message after restart and I'll try to resume where you left off."
/**
 * This is the same text the connection collector posts after an announced restart.
 */
internal const val GATEWAY_ONLINE_MSG =
    "♻️ Gateway online — Hermes is back and ready."

/**
 * A null ts becomes 0L and null media becomes an empty list.
 */
internal fun HistoryMessage.toMessageItem(): MessageItem = MessageItem(
    id = messageId, role = role, text = text, ts = ts ?: 0L,
    reasoning = reasoning,
    model = model, tokens = tokens, runtime = runtime,
    media = (media ?: emptyList()).map { MediaItem(it.mediaId, it.kind, it.mime, it.size, it.filename) },
)

/** App-facing facade. Owns lifetimes and exposes observable state. */
class IrisController(internal val store: SecureStore) {
    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the other collectors.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(job + Dispatchers.Default)

    val client = GatewayClient(scope, store)
    val chat = ChatStore()
    val channels = ChannelStore()
    val chatDb = ChatDb(createCacheDriver())

    // ── Typing (liveness) ──────────────────────────────────────────
    internal val _typing = MutableStateFlow(false)
    val typing: StateFlow<Boolean> = _typing.asStateFlow()

    // ── Tool-bubble detail (global, cycled by tapping a bubble) ──────
    private val _toolDetail = MutableStateFlow(ToolDetail.fromName(store.toolDetail))
    val toolDetail: StateFlow<ToolDetail> = _toolDetail.asStateFlow()
    fun cycleToolDetail() {
        _toolDetail.value = when (_toolDetail.value) {
            ToolDetail.EVERYTHING -> ToolDetail.TRUNCATED
            ToolDetail.TRUNCATED -> ToolDetail.NOTHING
            ToolDetail.NOTHING -> ToolDetail.EVERYTHING
        }
        // Persisted as the lowercase enum name. The cycle order is EVERYTHING, TRUNCATED, NOTHING,
        // then back to EVERYTHING.
        store.toolDetail = _toolDetail.value.name.lowercase()
    }

    /** Set the tool-bubble detail level explicitly. */
    fun setToolDetail(detail: ToolDetail) {
        // An unchanged level skips the store write.
        if (detail == _toolDetail.value) {
            return
        }
        _toolDetail.value = detail
        store.toolDetail = detail.name.lowercase()
    }

    // Conversation the user lands in on connect, resolved from the default
    // channel of the hello_ack channel list; "default" until then.
    private val _homeChannel = MutableStateFlow(ChatStore.DEFAULT_LANE)
    val homeChannel: StateFlow<String> = _homeChannel.asStateFlow()

    // Lanes whose history has been fetched in this runtime; loadHistory skips them.
    internal val historyLoaded = Collections.synchronizedSet(mutableSetOf<String>())

    internal val _gatewayStatus = MutableStateFlow<String?>(null)
    val gatewayStatus: StateFlow<String?> = _gatewayStatus.asStateFlow()

    // Gateway version reported in the hello_ack handshake.
    internal val _gatewayVersion = MutableStateFlow("")
    val gatewayVersion: StateFlow<String> = _gatewayVersion.asStateFlow()

    // Whether the lane the user is viewing is at the bottom (unread tracking).
    @Volatile
    var currentLaneAtBottom = true

    // App-level foreground state, set by the platform lifecycle.
    private val _foreground = MutableStateFlow(isAppForeground())
    val foreground: StateFlow<Boolean> = _foreground.asStateFlow()

    fun setForeground(fg: Boolean) {
        _foreground.value = fg
    }

    // One unread bump per message per lane across replays/refetches.
    private val countedMessageIds = HashMap<String, String>() // lane -> last counted messageId

    // Lane key -> when its last high-priority banner was shown; suppresses a
    // duplicate system notification shortly after.
    internal val lastHighPriorityBannerAt = HashMap<String, TimeMark>()

    /** Attribute an inbound assistant message to its lane's unread state. */
    internal fun noteIncomingAssistantMessage(lane: String, messageId: String?) {
        // Replay-dedup: a given messageId counts at most once per lane.
        if (messageId != null && countedMessageIds[lane] == messageId) return
        // Viewing-state check before state-changing markUnread.
        if (lane == chat.currentLane.value && isAppForeground() && currentLaneAtBottom) return
        if (messageId != null) countedMessageIds[lane] = messageId
        chat.markUnread(lane)
    }

    /** The user has seen the current lane (focus+bottom) → clear its unread. */
    fun markCurrentLaneRead() {
        chat.markLaneRead(chat.currentLane.value)
    }

    // ── Replay-safe catch-up ───────────────────────────────────────
    // Highest cursor already delivered by push; frames at or below it are replays.
    @Volatile
    internal var lastPushedCursor = 0L

    @Volatile
    internal var restartAnnounced = false

    /** Cursor of the last consumed frame; persisted, never going backwards, as
     * the sync cursor. */
    @Volatile
    internal var consumedCursor = store.syncCursor
    private var cursorSaveJob: Job? = null

    /** Whether [frame] carries a cursor at or below the latest pushed cursor. */
    internal fun isPushedReplay(frame: Frame): Boolean {
        val cursor = frame.cursor
        // A null cursor never counts as a replay.
        return cursor != null && cursor <= lastPushedCursor
    }

    /** Debounced save of the consumed cursor; the stored cursor never goes backwards. */
    internal fun persistCursorDebounced() {
        // Each new frame cancels the pending save, so a burst of frames produces one write, made
        // 750 ms after the last one.
        cursorSaveJob?.cancel()
        cursorSaveJob =
            scope.launch {
                delay(CACHE_SAVE_DEBOUNCE_MS)
                // The stored value is compared again at write time, so a lower consumed cursor
                // never overwrites a higher saved one. For example, stored 120 and consumed 100
                // keeps 120.
                store.syncCursor = maxOf(store.syncCursor, consumedCursor)
            }
    }

    /** Immediate save of the consumed cursor, cancelling any pending debounced save. */
    internal fun persistCursorNow() {
        cursorSaveJob?.cancel()
        store.syncCursor = maxOf(store.syncCursor, consumedCursor)
    }

    // ── Threads (experimental toggle) ───────────────────
    private val _threadsEnabled = MutableStateFlow(store.threadsEnabled)
    val threadsEnabled: StateFlow<Boolean> = _threadsEnabled.asStateFlow()

    fun toggleThreads() {
        _threadsEnabled.value = !_threadsEnabled.value
        store.threadsEnabled = _threadsEnabled.value
    }

    // ── Live streaming (experimental toggle) ────────────
    private val _streamingEnabled = MutableStateFlow(store.streamingEnabled)
    val streamingEnabled: StateFlow<Boolean> = _streamingEnabled.asStateFlow()

    fun toggleStreaming() {
        _streamingEnabled.value = !_streamingEnabled.value
        store.streamingEnabled = _streamingEnabled.value
        chat.streamingEnabled = _streamingEnabled.value
    }

    // Streaming smoothness (reveal pacing), kept within 0.2..0.8.
    private val _streamSmoothness = MutableStateFlow(store.streamSmoothness.coerceIn(STREAM_SMOOTHNESS_MIN, STREAM_SMOOTHNESS_MAX))
    val streamSmoothness: StateFlow<Float> = _streamSmoothness.asStateFlow()

    fun setStreamSmoothness(value: Float) {
        // Values outside 0.2..0.8 are clamped, and an unchanged result skips the store write.
        val clamped = value.coerceIn(STREAM_SMOOTHNESS_MIN, STREAM_SMOOTHNESS_MAX)
        if (clamped == _streamSmoothness.value) {
            return
        }
        _streamSmoothness.value = clamped
        store.streamSmoothness = clamped
    }

    // Whether reasoning disclosures collapse automatically.
    private val _reasoningAutoCollapse = MutableStateFlow(store.reasoningAutoCollapse)
    val reasoningAutoCollapse: StateFlow<Boolean> = _reasoningAutoCollapse.asStateFlow()

    fun toggleReasoningAutoCollapse() {
        _reasoningAutoCollapse.value = !_reasoningAutoCollapse.value
        store.reasoningAutoCollapse = _reasoningAutoCollapse.value
    }

    // Runtime footer: optional metadata line.
    private val _runtimeFooterEnabled = MutableStateFlow(store.runtimeFooterEnabled)
    val runtimeFooterEnabled: StateFlow<Boolean> = _runtimeFooterEnabled.asStateFlow()

    // Which runtime footer fields to show.
    private val _runtimeFooterFields = MutableStateFlow(parseRuntimeFields(store.runtimeFooterFields))
    val runtimeFooterFields: StateFlow<List<String>> = _runtimeFooterFields.asStateFlow()

    fun toggleRuntimeFooter() {
        _runtimeFooterEnabled.value = !_runtimeFooterEnabled.value
        store.runtimeFooterEnabled = _runtimeFooterEnabled.value
    }

    fun toggleRuntimeField(field: String) {
        val cur = _runtimeFooterFields.value
        // The contains check prevents duplicates. Turning every field off stores "", which reloads
        // as the defaults on next launch.
        val next = if (cur.contains(field)) cur - field else cur + field
        _runtimeFooterFields.value = next
        store.runtimeFooterFields = next.joinToString(",")
    }

    // ── Theme ──
    private val _theme = MutableStateFlow(
        UserTheme(
            userBubbleColor = store.userBubbleColor,
            agentBubbleColor = store.agentBubbleColor,
            backgroundMode = BackgroundMode.entries.firstOrNull { it.name.equals(store.backgroundMode, true) }
                ?: BackgroundMode.Color,
            backgroundColor = store.backgroundColor,
            backgroundImagePath = store.backgroundImagePath.takeUnless { it.isBlank() },
        ),
    )
    val theme: StateFlow<UserTheme> = _theme.asStateFlow()

    fun setUserBubbleColor(argb: Int) = updateTheme { it.copy(userBubbleColor = argb) }

    fun setAgentBubbleColor(argb: Int) = updateTheme { it.copy(agentBubbleColor = argb) }

    fun setBackgroundColor(argb: Int) = updateTheme { it.copy(backgroundColor = argb) }

    fun setBackgroundMode(mode: BackgroundMode) = updateTheme {
        it.copy(
            backgroundMode = mode,
            // Switching into image mode with no path set applies the default
            // backdrop; an already-set path (default or custom) is kept as-is.
            backgroundImagePath = if (mode == BackgroundMode.Image && it.backgroundImagePath.isNullOrBlank()) {
                Backdrop.DEFAULT.path
            } else {
                it.backgroundImagePath
            },
        )
    }

    fun setBackgroundImagePath(path: String?) = updateTheme { it.copy(backgroundImagePath = path) }

    fun removeBackgroundImage() = updateTheme {
        it.copy(
            backgroundMode = BackgroundMode.Color,
            backgroundImagePath = null,
        )
    }

    /** Reset every theme slot to its shipped default. */
    fun resetTheme() = updateTheme { UserTheme() }

    private fun updateTheme(transform: (UserTheme) -> UserTheme) {
        val next = transform(_theme.value)
        _theme.value = next
        store.userBubbleColor = next.userBubbleColor
        store.agentBubbleColor = next.agentBubbleColor
        // Stored lowercase. The loader matches case-insensitively and falls back to Color for an
        // unknown value.
        store.backgroundMode = next.backgroundMode.name.lowercase()
        store.backgroundColor = next.backgroundColor
        // Null is stored as an empty string. The loader maps blank back to null.
        store.backgroundImagePath = next.backgroundImagePath.orEmpty()
    }

    // ── Display: message-text font size (distinct from system font scale) ─
    private val _fontSizeScale = MutableStateFlow(store.fontSizeScale.coerceIn(FONT_SCALE_MIN, FONT_SCALE_MAX))
    val fontSizeScale: StateFlow<Float> = _fontSizeScale.asStateFlow()

    fun setFontSizeScale(scale: Float) {
        // Clamped to 0.8..1.5, and an unchanged result skips the store write.
        val clamped = scale.coerceIn(FONT_SCALE_MIN, FONT_SCALE_MAX)
        if (clamped == _fontSizeScale.value) {
            return
        }
        _fontSizeScale.value = clamped
        store.fontSizeScale = clamped
    }

    // ── Transient in-app banners; persistent ones stay until dismissed ──────────
    private val _banners = MutableStateFlow<List<Banner>>(emptyList())
    val banners: StateFlow<List<Banner>> = _banners.asStateFlow()
    private val bannerSeq = AtomicLong(0L)

    fun dismissBanner(id: Long) {
        _banners.value = _banners.value.filterNot { it.id == id }
    }

    /** Show a banner. High-priority kinds stay until dismissed; the rest fill
     * the room left under [MAX_BANNERS] and disappear after five seconds. */
    internal fun pushBanner(kind: String, title: String, body: String, chatId: String?, threadId: String?) {
        val persistent = kind in HIGH_PRIORITY_NOTIF_KINDS
        val banner = Banner(bannerSeq.getAndIncrement(), kind, title, body, chatId, threadId, persistent)
        val all = _banners.value + banner
        val pinned = all.filter { it.persistent }
        // Persistent banners are never dropped, even beyond the cap. For example, with 2 pinned
        // and 4 transient, adding one more leaves room 3 and keeps the newest 3 transient. With 5
        // or more pinned, room is 0 and every transient banner, including the new one, is dropped.
        val room = (MAX_BANNERS - pinned.size).coerceAtLeast(0)
        _banners.value = pinned + all.filterNot { it.persistent }.takeLast(room)
        if (!persistent) {
            scope.launch {
                delay(5000L)
                // Removal is by id against the current list, so banners added or dismissed in the
                // meantime are untouched. If the banner was already trimmed, this does nothing.
                _banners.value = _banners.value.filterNot { it.id == banner.id }
            }
        }
    }

    /** Post a system notification for a message when the app is in the
     * background, unless a high-priority banner for the same lane was just shown. */
    internal fun notifyMessageIfBackgrounded(chatId: String?, threadId: String?, text: String) {
        if (isAppForeground() || text.isBlank()) return
        if (chatId != null) {
            val mark = lastHighPriorityBannerAt[chat.laneKey(chatId, threadId)]
            // Suppression lasts 5000 ms from the banner's TimeMark and only applies to the same
            // lane key.
            if (mark != null && mark.elapsedNow().inWholeMilliseconds < BANNER_NOTIFY_SUPPRESS_MS) return
        }
        // A message without a chat id is attributed to the "default" lane. If no channel name is
        // known, the notification shows "Iris".
        val targetChatId = chatId ?: ChatStore.DEFAULT_LANE
        val name = channels.byId(targetChatId)?.name
        postSystemNotification(targetChatId, name, name ?: "Iris", preview(text), threadId)
    }

    /** Single-line preview of [text], cut to [limit] characters with an ellipsis. */
    private fun preview(text: String, limit: Int = 120): String {
        // For example, a 130-character message becomes its first 120 characters, minus trailing
        // spaces, plus an ellipsis: at most 121 characters.
        val flat = text.replace('\n', ' ').replace('\t', ' ').trim()
        if (flat.length <= limit) return flat
        return flat.take(limit).trimEnd() + "\u2026"
    }

    // ── Search ──────────────────────────────────────────────────────
    internal val _searchResults = MutableStateFlow<List<SearchHit>>(emptyList())
    val searchResults: StateFlow<List<SearchHit>> = _searchResults.asStateFlow()

    internal val _searching = MutableStateFlow(false)
    val searching: StateFlow<Boolean> = _searching.asStateFlow()

    private val _lastQuery = MutableStateFlow("")
    val lastQuery: StateFlow<String> = _lastQuery.asStateFlow()

    // ── Slash-command catalog (from commands_catalog) ─────────────
    internal val _slashCommands = MutableStateFlow<List<SlashCommand>>(emptyList())
    val slashCommands: StateFlow<List<SlashCommand>> = _slashCommands.asStateFlow()

    // ── Media + attachments ───────────────────────────────────────
    internal val mediaCache = MediaCache(appDataDir())

    // Pending attachments staged in the composer before they're sent.
    private val _attachments = MutableStateFlow<List<PendingAttachment>>(emptyList())
    val attachments: StateFlow<List<PendingAttachment>> = _attachments.asStateFlow()

    data class PendingAttachment(
        val id: String,
        val filename: String,
        val mime: String,
        val size: Long,
        val kind: String,
        val path: String? = null,
        val uploading: Boolean = true,
        val mediaRef: String? = null,
        val error: String? = null,
    )

    init {
        // Hydrate the sidebar from the on-disk cache so conversations appear
        // instantly on relaunch, before the WS handshake.
        chat.loadFromCache(chatDb.loadLanes())
        channels.loadFromCache(chatDb.loadChannels())
        // This restores the last open lane before any handshake. onConnectedLane later replaces it
        // if the lane no longer exists.
        chatDb.metaGet(META_LAST_LANE)?.let { chat.setLane(it) }
        chat.streamingEnabled = _streamingEnabled.value
        // Write-through cache: persist lanes/channels/lane whenever they change
        // (debounced, so a streaming turn doesn't write the DB per token).
        scope.launch { chat.lanes.debounce(CACHE_SAVE_DEBOUNCE_MS).collect(LanesCollector(this@IrisController)) }

        scope.launch {
            channels.channels.debounce(CACHE_SAVE_DEBOUNCE_MS).collect(ChannelsCollector(this@IrisController))
        }

        scope.launch {
            chat.currentLane.debounce(CACHE_SAVE_DEBOUNCE_MS).collect(LastLaneCollector(this@IrisController))
        }
        // Going to the background flushes the consumed cursor right away.
        scope.launch {
            // A StateFlow collector receives the current value first, so starting in the
            // background also triggers an immediate flush.
            foreground.collect { fg ->
                if (!fg) persistCursorNow()
            }
        }
        // Apply gateway frames, advancing the consumed cursor.
        scope.launch { client.events.collect(FrameCollector(this@IrisController)) }
        // Connection state: status, push backend, ntfy listener, commands catalog, restart
        // notice, interrupted streams, and a parked deep link once connected.
        scope.launch { client.state.collect(GatewayStateCollector(this@IrisController)) }
        if (store.ntfyTopic.isBlank()) {
            store.ntfyTopic =
                "iris-${store.deviceId}-${SecureRandom().asKotlinRandom().nextLong(1_000_000_000L, 9_999_999_999L)}"
        }
        // Each handshake re-resolves the home channel and current lane, then
        // retries sends that failed on the network. A fault here is logged
        // instead of escaping the handshake callback.
        client.onHelloAck = {
            try {
                onConnectedLane(it)
                // The retry is launched separately, so it runs outside the handshake callback. A
                // failure inside the launched coroutine is not caught by this try.
                scope.launch { reconcileAfterDelay() }
            } catch (e: Exception) {
                IrisLog.e("onConnectedLane failed: $e")
            }
        }
        client.start()
    }

    // Local ids of sends that failed for lack of network, retried on reconnect.
    private val networkFailed = Collections.synchronizedSet(mutableSetOf<String>())

    // Deep link from a tapped notification, parked until the client is connected.
    private var pendingDeepLink: Pair<String, String?>? = null

    data class Banner(
        val id: Long,
        val kind: String,
        val title: String,
        val body: String,
        val chatId: String?,
        val threadId: String?,
        val persistent: Boolean,
    )

    /** Open the conversation a tapped notification deep-links to. Goes through
     * the same channel/thread selection a sidebar tap uses, so the lane loads. */
    fun openDeepLink(chatId: String?, threadId: String?) {
        if (chatId.isNullOrBlank()) return
        /**
         * If not connected yet, the link waits for the next transition to Connected in the state
         * collector.
         */
        pendingDeepLink = chatId to threadId
        if (client.state.value is GatewayClient.State.Connected) {
            applyDeepLink()
        }
    }

    /** Apply a pending deep link once the client is connected. */
    internal fun applyDeepLink() {
        val link = pendingDeepLink ?: return
        // The link is cleared before opening, so a later reconnect does not reopen it. Only the
        // most recent link is ever parked.
        pendingDeepLink = null
        if (!link.second.isNullOrBlank()) {
            openThread(link.first, link.second!!)
            return
        }
        openChannel(link.first)
    }

    /** Take the handshake's channel list and version; keep the current lane if
     * it still exists, otherwise fall back to the home channel. */
    private fun onConnectedLane(connected: GatewayClient.State.Connected) {
        _gatewayVersion.value = connected.caps.appVersion
        // An empty handshake list keeps the channels loaded from cache instead of wiping the
        // sidebar.
        if (connected.channels.isNotEmpty()) {
            channels.setAll(connected.channels)
        }
        val homeId = connected.channels.firstOrNull { it.isDefault }?.chatId
        _homeChannel.value = homeId ?: ChatStore.DEFAULT_LANE
        // With no default channel, the current lane is left as is and no history is requested.
        if (homeId == null) return
        val (chatId, threadId) = chat.parseLane(chat.currentLane.value)
        // The current lane is kept only if its channel and, for a thread lane, its thread are both
        // known. Otherwise the user lands on the home channel.
        if (channels.byId(chatId) != null && (threadId == null || channels.byId(threadId) != null)) {
            loadHistory(chatId, threadId)
            return
        }
        chat.setLane(homeId)
        loadHistory(homeId)
    }

    /** Open a parent channel. */
    fun openChannel(chatId: String) {
        chat.setLane(chatId)
        loadHistory(chatId)
    }

    fun openThread(chatId: String, threadId: String) {
        chat.setLane(chat.laneKey(chatId, threadId))
        loadHistory(chatId, threadId)
    }

    fun selectPicker(pickerId: String, value: String) {
        chat.resolvePicker(pickerId, value)
        client.sendFrame(pickerSelectFrame(0, pickerId, value))
    }

    fun createChannel(name: String) {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return
        client.sendFrame(channelCreateFrame(0, trimmed))
    }

    fun createThread(name: String, parentChatId: String) {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return
        client.sendFrame(channelCreateFrame(0, trimmed, "thread", parentChatId))
    }

    fun renameChannel(chatId: String, name: String) {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return
        client.sendFrame(channelRenameFrame(0, chatId, trimmed))
    }

    fun setDefaultChannel(chatId: String) {
        // The local state is updated before the frame is sent, so the UI reflects the change
        // without waiting for the gateway.
        channels.setDefault(chatId)
        client.sendFrame(channelSetDefaultFrame(0, chatId))
    }

    fun setChannelFavorite(chatId: String, on: Boolean) {
        channels.setFavorite(chatId, on)
        client.sendFrame(channelFavoriteFrame(0, chatId, on))
    }

    fun setChannelAutomation(chatId: String, on: Boolean) {
        channels.setAutomation(chatId, on)
        client.sendFrame(channelSetAutomationFrame(0, chatId, on))
    }

    fun setChannelIcon(chatId: String, icon: String?, color: String?) {
        channels.setIcon(chatId, icon, color)
        client.sendFrame(channelIconFrame(0, chatId, icon, color))
    }

    fun deleteChannel(chatId: String) {
        client.sendFrame(channelDeleteFrame(0, chatId))
    }

    fun refreshChannels() {
        client.sendFrame(channelListFrame(0))
    }

    fun search(query: String, scope: String = "all", chatId: String? = null, threadId: String? = null) {
        val trimmed = query.trim()
        if (trimmed.isEmpty()) return
        _lastQuery.value = trimmed
        _searching.value = true
        client.sendFrame(searchFrame(0, trimmed, scope, chatId, threadId))
    }

    fun clearSearch() {
        _searchResults.value = emptyList()
        _lastQuery.value = ""
        _searching.value = false
    }

    fun requestCommandsCatalog() {
        // When not connected, the request is dropped rather than queued.
        if (client.state.value !is GatewayClient.State.Connected) return
        client.sendFrame(commandsCatalogFrame(0))
    }

    fun sync(cursor: Long) {
        client.sendFrame(syncFrame(0, cursor))
    }

    /** Request a lane's history unless it was already fetched in this runtime. */
    fun loadHistory(chatId: String, threadId: String? = null) {
        val laneKey = chat.laneKey(chatId, threadId)
        // A lane already in the set gets no second history request.
        if (laneKey in historyLoaded) {
            return
        }
        // Each history request asks for at most 200 items.
        client.sendFrame(historyFrame(0, chatId, threadId, limit = 200))
    }

    // ── Actions ────────────────────────────────────────────────────

    /** Send [text] with the uploaded [attachments] to the current lane, echoing
     * it locally as pending first. */
    fun send(text: String, attachments: List<PendingAttachment> = emptyList()) {
        val trimmed = text.trim()
        val mediaRefs = attachments.mapNotNull { it.mediaRef }
        // Either text or at least one uploaded ref is required. An attachment-only message sends
        // empty text.
        if (trimmed.isEmpty() && mediaRefs.isEmpty()) return
        val lane = chat.currentLane.value
        val (chatId, threadId) = chat.parseLane(lane)
        // Chips without a ref (still uploading or errored) still appear in the local echo under
        // their file name, but contribute no ref to the outgoing message.
        val media = attachments.map {
            MediaItem(it.mediaRef ?: it.filename, it.kind, it.mime, it.size, it.filename, it.path)
        }
        val localId = chat.addPending(trimmed, lane, media)
        client.sendMessage(chatId, trimmed, threadId, mediaRefs, wantsAutoThread(trimmed, threadId, chatId)) { status ->
            onSendResult(localId, status)
        }
        // The composer's staged attachments are cleared as soon as the send is issued, whatever
        // its outcome.
        _attachments.value = emptyList()
    }

    /** 2xx is success; status 0 (no network) is retried on reconnect; anything
     * else marks the message failed. */
    private fun onSendResult(messageId: String, status: Int) {
        // Status 0 leaves the message pending and parks its id for the reconnect retry. Any other
        // non-2xx status marks it failed right away.
        if (status in 200..299) return
        if (status == 0) {
            networkFailed.add(messageId)
            return
        }
        chat.failMessage(messageId)
    }

    /** Whether a message should open a new thread: threads on, not already in a
     * thread, non-empty, not a slash command, and sent to the default channel. */
    private fun wantsAutoThread(text: String, threadId: String?, chatId: String): Boolean =
        _threadsEnabled.value && threadId == null && text.isNotEmpty() && !text.startsWith("/") &&
            channels.byId(chatId)?.isDefault == true

    fun retrySend(messageId: String) {
        val lane = chat.currentLane.value
        val (chatId, threadId) = chat.parseLane(lane)
        // Only the current lane is searched, and only a Failed message can be retried. Otherwise
        // this is a no-op.
        val item = chat.lanes.value[lane]?.firstOrNull { it.id == messageId } as? MessageItem
        if (item == null || item.status != MsgStatus.Failed) return
        chat.rearmForRetry(lane, messageId)
        client.sendMessage(
            chatId,
            item.text,
            threadId,
            item.media.map { it.mediaId },
            wantsAutoThread(item.text, threadId, chatId),
        ) { onSendResult(messageId, it) }
    }

    /** Resend the user messages in [lane] that failed for lack of network. */
    internal fun reconcileFailedSends(lane: String) {
        val items = chat.lanes.value[lane] ?: return
        for (item in items) {
            // Messages qualify in either Pending or Failed state, since a network failure leaves
            // the echo pending.
            if (item is MessageItem && item.role == "user" && networkFailed.contains(item.id) &&
                (item.status == MsgStatus.Pending || item.status == MsgStatus.Failed)
            ) {
                // The id is removed before resending, so a second reconnect does not resend it
                // again. Another status 0 re-adds it through onSendResult.
                networkFailed.remove(item.id)
                chat.rearmForRetry(lane, item.id)
                val (chatId, threadId) = chat.parseLane(lane)
                client.sendMessage(
                    chatId,
                    item.text,
                    threadId,
                    item.media.map { it.mediaId },
                    wantsAutoThread(item.text, threadId, chatId),
                ) { onSendResult(item.id, it) }
            }
        }
    }

    internal fun reconcileAllFailedSends() {
        // Skips walking every lane when nothing is parked.
        if (networkFailed.isNotEmpty()) {
            for (lane in chat.lanes.value.keys) {
                reconcileFailedSends(lane)
            }
        }
    }

    fun deleteMessages(messageIds: List<String>) {
        if (messageIds.isEmpty()) return
        val (chatId, threadId) = chat.parseLane(chat.currentLane.value)
        // Messages are removed locally before the delete frame goes out.
        chat.removeMessages(messageIds.toSet())
        client.sendFrame(messageDeleteFrame(0, chatId, messageIds, threadId))
    }

    /** Stop button of a streaming bubble: ask the gateway to stop that reply on its lane and
     * end the bubble's streaming with the text received so far. */
    fun cancelStreaming(messageId: String) {
        val lane = chat.lanes.value.entries.firstOrNull { (_, items) -> items.any { it.id == messageId } }?.key
            ?: chat.currentLane.value
        val (chatId, threadId) = chat.parseLane(lane)
        client.sendFrame(messageStopFrame(0, chatId, messageId, threadId))
        chat.stopStreaming(messageId)
    }

    /** Stage a file the user picked from the composer (photo or file). It
     * uploads immediately and becomes a chip; sending the message then attaches
     * the returned media refs via [send]. On upload failure the chip keeps the
     * error message. */
    fun attachFile(picked: PickedFile) {
        val kind = kindFromMime(picked.mime)
        // Ids are random 10-digit values with no collision check against existing chips.
        val id = "att_${Random.nextLong(1_000_000_000L, 9_999_999_999L)}"
        val pending = PendingAttachment(
            id = id,
            filename = picked.name,
            mime = picked.mime,
            size = picked.size,
            kind = kind,
            path = picked.path,
        )
        _attachments.value = _attachments.value + pending
        scope.launch {
            // Each upload gets its own client_id, so picking the same file twice
            // does not collide; the result is matched back to the chip by [id].
            val clientId = "up_${Random.nextLong(1_000_000_000L, 9_999_999_999L)}"
            client.uploadMedia(picked.path, picked.mime, kind, picked.name, clientId).fold(
                onSuccess = { ref ->
                    _attachments.value = _attachments.value.map {
                        // The uploading guard applies a result at most once. A chip removed
                        // meanwhile is simply not found.
                        if (it.id == id && it.uploading) {
                            it.copy(uploading = false, mediaRef = ref)
                        } else {
                            it
                        }
                    }
                },
                onFailure = { err ->
                    _attachments.value = _attachments.value.map {
                        if (it.id == id && it.uploading) {
                            it.copy(uploading = false, error = err.message)
                        } else {
                            it
                        }
                    }
                },
            )
        }
    }

    /** Remove staged attachment chips with the given file name. */
    fun removeAttachment(filename: String) {
        // Every chip with this name is removed, including the same file picked twice.
        _attachments.value = _attachments.value.filterNot { it.filename == filename }
    }

    /** Pull an offered media blob into the local media cache. */
    internal fun pullMedia(offer: MediaOfferPayload) {
        scope.launch { pullMediaOffer(offer) }
    }

    /** Probe the gateway with a candidate url+token. On success, persist
     * the pairing and restart the connection. */
    suspend fun connect(url: String, token: String): Result<Unit> {
        val result = client.testHello(url, token)
        // On failure the pairing is not saved and the connection is left as it was.
        if (result.isFailure) return result
        store.savePairing(url, token)
        client.restart()
        return Result.success(Unit)
    }

    /** User confirmed a TLS-fingerprint prompt: pin it. */
    fun confirmTlsFingerprint(fingerprint: String) {
        store.pinnedCertFingerprint = fingerprint
    }

    /** Forget the pairing, wipe the on-device conversation cache and restart
     * the client. */
    fun forget() {
        // Pairing, cursor and caches are wiped before the restart, so the restarted client runs
        // against the emptied store.
        store.clear()
        chatDb.clearAll()
        chat.clear()
        channels.clear()
        client.restart()
    }

    /** Stop all I/O and flush the conversation cache. */
    fun dispose() {
        // The client stops before the scope is cancelled. Cancelling drops any pending debounced
        // writes, so the final lane and channel saves run synchronously here.
        client.stop()
        job.cancel()
        chatDb.saveLanes(chat.lanes.value)
        chatDb.saveChannels(channels.channels.value)
    }

    companion object {
        /** Quiet window for debounced cache and cursor writes — coalesces a
         * burst of streaming token deltas into one disk write. */
        private const val CACHE_SAVE_DEBOUNCE_MS = 750L

        /** How long after a high-priority banner a system notification for the
         * same lane is suppressed. */
        private const val BANNER_NOTIFY_SUPPRESS_MS = 5000L

        /** Banner cap; transient banners fill the room left by persistent ones. */
        private const val MAX_BANNERS = 5

        /** `meta` key for the last-open conversation (restored on launch). */
        const val META_LAST_LANE = "last_lane"

        /** Font-size scale bounds for the app-level text size control,
         * independent of the OS font scale. */
        const val FONT_SCALE_MIN = 0.8f
        const val FONT_SCALE_MAX = 1.5f

        /** Metadata fields a user may opt into for the runtime footer. */
        val RUNTIME_FIELD_KEYS = listOf("model", "context_pct", "cwd", "latency", "cost")
        val RUNTIME_FIELDS_DEFAULT = listOf("model", "context_pct", "cwd")

        /**
         * Unknown or blank entries are dropped, and an empty result falls back to the defaults.
         * For example, "cwd, foo,latency" gives [cwd, latency], and "" gives [model, context_pct,
         * cwd].
         */
        fun parseRuntimeFields(raw: String): List<String> =
            raw.split(",").map { it.trim() }.filter { it in RUNTIME_FIELD_KEYS }
                .ifEmpty { RUNTIME_FIELDS_DEFAULT }
    }
}
