package iris.data

import iris.protocol.ChannelDeletedPayload
import iris.protocol.ChannelInfo
import iris.protocol.ChannelListPayload
import iris.protocol.Frame
import iris.protocol.IrisJson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Single source of truth for channel/thread metadata. One StateFlow the
 * whole UI observes. Ingests the raw frame stream itself via [onFrame],
 * so it can be unit-tested by feeding raw frames.
 */
class ChannelStore {

    private val _channels = MutableStateFlow<List<ChannelInfo>>(emptyList())
    val channels: StateFlow<List<ChannelInfo>> = _channels.asStateFlow()

    /** Replace the whole set (channel.list / cache hydrate). */
    fun setAll(channels: List<ChannelInfo>) {
        // Every write goes through sorted, so readers always see the list in drawer order.
        _channels.value = sorted(channels)
    }

    /** Hydrate from cache; an empty list leaves the current set untouched. */
    fun loadFromCache(channels: List<ChannelInfo>) {
        // An empty cache read must not wipe a set that is already live.
        if (channels.isNotEmpty()) _channels.value = sorted(channels)
    }

    /** Ingest a frame; channel.* frames update the set. Others ignored. */
    fun onFrame(frame: Frame) {
        when (frame.type) {
            "channel.list" -> {
                val list = try {
                    IrisJson.instance.decodeFromString(
                        ChannelListPayload.serializer(), frame.payload.toString()
                    )
                } catch (_: Exception) { null }
                // A payload that fails to decode keeps the current set. A valid but empty list
                // does replace it with nothing.
                list?.let { setAll(it.channels) }
            }
            "channel.created", "channel.renamed" -> upsert(frame)
            "channel.deleted" -> remove(frame)
            else -> Unit
        }
    }

    private fun upsert(frame: Frame) {
        val info = try {
            IrisJson.instance.decodeFromString(
                ChannelInfo.serializer(), frame.payload.toString()
            )
        } catch (_: Exception) { null } ?: return
        // The list is copied because StateFlow only emits when the value is replaced, not when it
        // is mutated in place.
        val current = _channels.value.toMutableList()
        val idx = current.indexOfFirst { it.chatId == info.chatId }
        // Matching on chatId replaces an existing entry, so a rename never adds a duplicate.
        if (idx >= 0) current[idx] = info else current.add(info)
        _channels.value = sorted(current)
    }

    /** Drops the deleted channel together with its threads. */
    private fun remove(frame: Frame) {
        val deleted = try {
            IrisJson.instance.decodeFromString(
                ChannelDeletedPayload.serializer(), frame.payload.toString()
            )
        } catch (_: Exception) { null } ?: return
        _channels.value = _channels.value.filterNot {
            // Only direct children are dropped. A thread whose parent is itself a thread stays in
            // the set.
            it.chatId == deleted.chatId || it.parentChatId == deleted.chatId
        }
    }

    // Local mutations, applied immediately on a UI toggle.
    fun setFavorite(chatId: String, on: Boolean) =
        update(chatId) { it.copy(favorite = on) }

    fun setAutomation(chatId: String, on: Boolean) =
        update(chatId) { it.copy(automation = on) }

    fun setIcon(chatId: String, icon: String?, color: String?) =
        update(chatId) { it.copy(icon = icon, color = color) }

    /** Flip the crown to [chatId]; clears it from every other channel. */
    fun setDefault(chatId: String) {
        // An unknown chatId still clears the current default, which leaves no default until
        // defaultChannel falls back.
        _channels.value = sorted(_channels.value.map {
            when {
                it.chatId == chatId -> it.copy(isDefault = true)
                it.isDefault -> it.copy(isDefault = false)
                else -> it
            }
        })
    }

    private fun update(chatId: String, transform: (ChannelInfo) -> ChannelInfo) {
        _channels.value = sorted(_channels.value.map {
            if (it.chatId == chatId) transform(it) else it
        })
    }

    /** Default first, then favorites, then base (non-thread), then name. */
    private fun sorted(list: List<ChannelInfo>): List<ChannelInfo> =
        list.sortedWith(
            compareByDescending<ChannelInfo> { it.isDefault }
                .thenByDescending { it.favorite }
                .thenBy { it.kind == "thread" }
                .thenBy { it.name.lowercase() }
        )

    /** Channels for the drawer: base channels (+ a base's nested threads come
     *  from [threadsFor]). Hides threads from the top level. */
    fun channelsForDrawer(): List<ChannelInfo> =
        _channels.value.filter { it.kind != "thread" }

    /** Threads parented to [chatId]. */
    fun threadsFor(chatId: String): List<ChannelInfo> =
        _channels.value.filter { it.kind == "thread" && it.parentChatId == chatId }

    fun byId(chatId: String): ChannelInfo? =
        _channels.value.find { it.chatId == chatId }

    /**
     * With no default, this falls back to the head of the sorted list, e.g. a favourite base
     * channel. It is null only when the set is empty.
     */
    fun defaultChannel(): ChannelInfo? =
        _channels.value.firstOrNull { it.isDefault } ?: _channels.value.firstOrNull()

    fun clear() { _channels.value = emptyList() }
}
