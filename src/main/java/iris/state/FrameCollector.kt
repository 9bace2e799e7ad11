/*
 * Routes each incoming protocol frame to controller state by its type string, after first checking
 * the frame's cursor against consumedCursor to tell replays from new frames. Most branches decode
 * frame.payload into a typed payload and turn any decode exception into null, so a malformed
 * payload is skipped rather than thrown. Chat content goes to controller.chat.onFrame, while
 * status, typing, search, command and channel frames update the controller's backing state flows
 * or the channels component. Banners and background notifications are raised only for frames that
 * are neither cursor replays nor flagged by isPushedReplay. The whole handler runs inside one
 * catch, so a failure on one frame leaves the collector running for the next.
 */
package iris.state

import iris.platform.isAppForeground
import iris.platform.postSystemNotification
import iris.protocol.ChannelDeletedPayload
import iris.protocol.ChannelInfo
import iris.protocol.CommandsCatalogPayload
import iris.protocol.Frame
import iris.protocol.HIGH_PRIORITY_NOTIF_KINDS
import iris.protocol.HistoryPayload
import iris.protocol.IrisJson
import iris.protocol.MediaOfferPayload
import iris.protocol.MessageDeletedPayload
import iris.protocol.MessagePayload
import iris.protocol.MessageStopPayload
import iris.protocol.NotificationPayload
import iris.protocol.ReadReceiptPayload
import iris.protocol.SearchResultsPayload
import iris.protocol.StatusPayload
import iris.protocol.SyncDonePayload
import iris.protocol.TypingPayload
import iris.util.IrisLog

import kotlin.time.TimeSource

import kotlinx.coroutines.flow.FlowCollector

/**
 * Holds no state of its own: cursors, lanes and UI flags all live on the controller it writes to.
 */
internal class FrameCollector(private val controller: IrisController) : FlowCollector<Frame> {
    override suspend fun emit(frame: Frame) {
        try {
            // A frame whose cursor is at or below consumedCursor is a replay:
            // it still dispatches, but replays suppress notifications.
            // Frames without a cursor never advance or gate.
            val cursor = frame.cursor
            // With consumedCursor at 10, a frame at cursor 10 or 7 is a replay, while cursor 11 is
            // new and raises consumedCursor to 11 below.
            val isReplay = cursor != null && cursor <= controller.consumedCursor
            cursor?.let { c ->
                if (c > controller.consumedCursor) {
                    // Advance the consumed cursor; persisting it is debounced.
                    controller.consumedCursor = c
                    controller.persistCursorDebounced()
                }
            }
            // A type that matches no branch is ignored, but its cursor has already been advanced
            // above.
            when (frame.type) {
            "tool.start", "tool.end", "tool.progress" -> {
                // Only live tool frames (no cursor) are dispatched; replayed ones are dropped.
                if (frame.cursor == null) controller.chat.onFrame(frame)
            }
            "status" -> {
                // A missing or malformed status payload changes nothing.
                val p = try { IrisJson.instance.decodeFromString(StatusPayload.serializer(), frame.payload.toString()) } catch (e: Exception) { null }
                if (p != null) {
                    // The restarting state is never stored as gateway status. Instead it sets
                    // restartAnnounced and posts a system message into the home channel's lane.
                    if (p.state == "restarting") {
                        controller.restartAnnounced = true
                        controller.chat.addSystemMessage(controller.homeChannel.value, GATEWAY_RESTARTING_MSG)
                    } else {
                        controller._gatewayStatus.value = p.state
                    }
                }
            }
            "typing" -> {
                val p = try { IrisJson.instance.decodeFromString(TypingPayload.serializer(), frame.payload.toString()) } catch (e: Exception) { null }
                // The payload's on value overwrites the controller's single typing flag whatever
                // chat the frame belongs to.
                if (p != null) controller._typing.value = p.on
            }
            "error" -> {
                // Any error frame fails the pending sends in chat without reading its payload.
                controller.chat.failPending()
            }
            "sync.done" -> {
                // Page end: advance the replay cursor and the stored sync
                // cursor to the page's cursor.
                val p = try {
                    IrisJson.instance.decodeFromString(SyncDonePayload.serializer(), frame.payload.toString())
                } catch (e: Exception) { null }
                if (p != null) {
                    // maxOf keeps both cursors from moving backwards. With consumedCursor 15 and a
                    // page cursor of 12, it stays 15, so frames 13 to 15 are still treated as
                    // replays.
                    controller.consumedCursor = maxOf(controller.consumedCursor, p.cursor)
                    // This writes store.syncCursor directly rather than going through
                    // persistCursorDebounced as the per-frame advance does.
                    controller.store.syncCursor =
                        maxOf(controller.store.syncCursor, p.cursor)
                }
            }
            "notification" -> {
                val p = try { IrisJson.instance.decodeFromString(NotificationPayload.serializer(), frame.payload.toString()) } catch (e: Exception) { null }
                if (p != null) {
                    // Replayed notifications stay silent: no banner and no
                    // system notification.
                    if (!isReplay) {
                        controller.pushBanner(p.kind, p.title, p.body, p.chatId, p.threadId)
                        // Only high-priority kinds that carry a chatId stamp
                        // lastHighPriorityBannerAt for their lane with a monotonic mark.
                        if (p.kind in HIGH_PRIORITY_NOTIF_KINDS && p.chatId != null) {
                            controller.lastHighPriorityBannerAt[controller.chat.laneKey(p.chatId, p.threadId)] = TimeSource.Monotonic.markNow()
                        }
                        // System notification only while the app is in the background.
                        if (!isAppForeground() && !controller.isPushedReplay(frame)) {
                            postSystemNotification(p.chatId, null, p.title, p.body, p.threadId)
                        }
                    }
                }
            }
            "message.deleted" -> {
                val p = try { IrisJson.instance.decodeFromString(MessageDeletedPayload.serializer(), frame.payload.toString()) } catch (e: Exception) { null }
                // The deleted ids are collected into a set before removal, so duplicates in the
                // payload are harmless.
                if (p != null) controller.chat.removeMessages(p.messageIds.toSet())
            }
            "history" -> {
                val p = try { IrisJson.instance.decodeFromString(HistoryPayload.serializer(), frame.payload.toString()) } catch (e: Exception) { null }
                // Unlike the other types, a history page that fails to decode is logged. A decoded
                // page without a chatId is dropped with no log.
                if (p == null) {
                    IrisLog.e("history page failed to deserialize (chat=${frame.chatId} thread=${frame.threadId})")
                } else frame.chatId?.let { ch ->
                    val lane = controller.chat.laneKey(ch, frame.threadId)
                    IrisLog.d("history loaded: lane=$lane messages=${p.messages.size}")
                    // History is loaded first, then the lane is marked in historyLoaded, and only
                    // then are failed sends reconciled, so reconciliation sees the loaded
                    // messages.
                    controller.chat.loadHistory(lane, p.messages.map { it.toMessageItem() })
                    controller.historyLoaded.add(lane)
                    // Reconcile failed sends for the lane now that its history is loaded.
                    controller.reconcileFailedSends(lane)
                }
            }
            "commands.catalog" -> {
                val p = try { IrisJson.instance.decodeFromString(CommandsCatalogPayload.serializer(), frame.payload.toString()) } catch (e: Exception) { null }
                // The decoded command list replaces the previous slash-command list wholesale.
                if (p != null) controller._slashCommands.value = p.commands
            }
            "read.receipt" -> {
                val p = try { IrisJson.instance.decodeFromString(ReadReceiptPayload.serializer(), frame.payload.toString()) } catch (e: Exception) { null }
                if (p != null) controller.chat.markRead(p.messageId)
            }
            "picker.choice" -> controller.chat.onFrame(frame)
            "todo.update" -> controller.chat.onFrame(frame)
            "search.results" -> {
                val p = try { IrisJson.instance.decodeFromString(SearchResultsPayload.serializer(), frame.payload.toString()) } catch (e: Exception) { null }
                if (p != null) controller._searchResults.value = p.hits
                // _searching is cleared even when the results fail to decode, which ends the
                // search state but keeps the previous hits.
                controller._searching.value = false
            }
            "channel.list", "channel.created", "channel.renamed", "channel.deleted" -> {
                // The channels component handles all four types first. The steps below only adjust
                // navigation for creation and deletion.
                controller.channels.onFrame(frame)
                if (frame.type == "channel.created") {
                    val info = try { IrisJson.instance.decodeFromString(ChannelInfo.serializer(), frame.payload.toString()) } catch (e: Exception) { null }
                    // Example: the current lane is channel X with no thread, and an auto thread T
                    // is created under X, so the view switches to lane (X, T). Any other current
                    // lane is left alone.
                    if (info != null && info.kind == "thread" && info.auto && info.parentChatId != null) {
                        val (curCh, curTh) = controller.chat.parseLane(controller.chat.currentLane.value)
                        if (curTh == null && curCh == info.parentChatId) {
                            val lane = controller.chat.laneKey(info.parentChatId, info.chatId)
                            controller.chat.setLane(lane)
                            // The new lane goes into historyLoaded directly, without a history
                            // page having been received for it.
                            controller.historyLoaded.add(lane)
                        }
                    }
                }
                if (frame.type == "channel.deleted") {
                    val p = try { IrisJson.instance.decodeFromString(ChannelDeletedPayload.serializer(), frame.payload.toString()) } catch (e: Exception) { null }
                    if (p != null) {
                        val (curCh, curTh) = controller.chat.parseLane(controller.chat.currentLane.value)
                        if (curTh == p.chatId) {
                            // The current thread was deleted: fall back to its channel.
                            controller.openChannel(curCh)
                        } else if (curCh == p.chatId) {
                            // If the current channel itself was deleted, the default channel is
                            // opened. When defaultChannel returns null, the view stays where it
                            // is.
                            controller.channels.defaultChannel()?.let { controller.openChannel(it.chatId) }
                        }
                    }
                }
            }
            "media.offer" -> {
                // The frame reaches chat before the offer is decoded. A decodable offer then
                // triggers pullMedia, and an undecodable one is dropped.
                controller.chat.onFrame(frame)
                (try { IrisJson.instance.decodeFromString(MediaOfferPayload.serializer(), frame.payload.toString()) } catch (e: Exception) { null })?.let { controller.pullMedia(it) }
            }
            "message.stop" -> {
                controller.chat.onFrame(frame)
                val p = try { IrisJson.instance.decodeFromString(MessageStopPayload.serializer(), frame.payload.toString()) } catch (e: Exception) { null }
                if (p != null) {
                    // The assistant message id is noted against its lane even for replays. Only
                    // the background notification below is gated on replay status.
                    frame.chatId?.let { controller.noteIncomingAssistantMessage(controller.chat.laneKey(it, frame.threadId), p.messageId) }
                    // The background notification carries the payload's finalText.
                    if (!isReplay && !controller.isPushedReplay(frame)) controller.notifyMessageIfBackgrounded(frame.chatId, frame.threadId, p.finalText)
                }
            }
            "message" -> {
                controller.chat.onFrame(frame)
                val p = try { IrisJson.instance.decodeFromString(MessagePayload.serializer(), frame.payload.toString()) } catch (e: Exception) { null }
                // Only assistant-role messages are noted and may notify. Other roles are just
                // dispatched to chat above.
                if (p != null && p.role == "assistant") {
                    frame.chatId?.let { controller.noteIncomingAssistantMessage(controller.chat.laneKey(it, frame.threadId), p.messageId) }
                    if (!isReplay && !controller.isPushedReplay(frame)) controller.notifyMessageIfBackgrounded(frame.chatId, frame.threadId, p.text)
                }
            }
            "message.start", "message.update", "commentary" -> controller.chat.onFrame(frame)
            }
        } catch (t: Exception) {
            // One bad frame must not kill the collector; log and keep consuming.
            IrisLog.e("frame handler failed for ${frame.type}: $t")
        }
    }
}
