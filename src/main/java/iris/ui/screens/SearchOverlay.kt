/*
 * Shows a full-screen message search and a command palette. In the search, a query and an
 * All/This-channel scope go to the controller's search. Its searching flag, results and last query
 * come back as collected state that drives the progress bar, the "No results" line and a keyed
 * list of SearchHitRow entries. In the palette, a local query filters and orders caller-supplied
 * entries with fuzzyScore. Both overlays focus their text field on entry and close on system back.
 */
package iris.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iris.data.ChannelStore
import iris.protocol.SearchHit
import iris.state.IrisController
import iris.ui.theme.IrisColors
import iris.util.formatDayLabel
import iris.util.formatTime
import iris.util.fuzzyScore

/** One search result: channel (and thread), time, role and snippet. */
@Composable
internal fun SearchHitRow(hit: SearchHit, channels: ChannelStore, onClick: () -> Unit) {
    // A chat id that the store cannot resolve is shown raw rather than dropping the row.
    val channel = channels.byId(hit.chatId)?.name ?: hit.chatId
    // With a thread the place reads "channel › thread", and the thread name falls back the same
    // way. For example, chatId "general" named General with an unknown thread "t1" gives "General
    // › t1". With no threadId the place is just the channel.
    val place = hit.threadId?.let { "$channel › ${channels.byId(it)?.name ?: it}" } ?: channel
    // The whole block is the click target, so tapping the snippet or the header both jump.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp)) {
        Row {
            // weight(1f) gives the place label only the width the timestamp leaves, so long
            // channel/thread names ellipsize and the time stays whole.
            Text(place, Modifier.weight(1f), color = IrisColors.textMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${formatDayLabel(hit.ts)} ${formatTime(hit.ts)}", color = IrisColors.textDim, fontSize = 12.sp)
        }
        // The role is printed as the hit carries it, without mapping.
        Text(hit.role, color = IrisColors.primary, fontSize = 12.sp)
        Text(hit.snippet, color = IrisColors.textBright, fontSize = 14.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Full-screen message search: query and scope (all, or the current channel or thread) go to
 * search; a hit goes to onJump. Reopening shows the last query and its results; the clear
 * button empties both (clearSearch).
 */
@Composable
internal fun SearchOverlay(controller: IrisController, onJump: (SearchHit) -> Unit, onClose: () -> Unit) {
    // Seeded once from lastQuery when the overlay enters composition. Later changes to lastQuery
    // do not overwrite what the user is typing.
    val query = remember { mutableStateOf(controller.lastQuery.value) }
    // false means scope All; true means the lane that is currently open.
    val thisChannel = remember { mutableStateOf(false) }
    val searching by controller.searching.collectAsState()
    val hits by controller.searchResults.collectAsState()
    val lastQuery by controller.lastQuery.collectAsState()
    val focus = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested only once per opening, not on every recomposition.
    LaunchedEffect(Unit) { focus.requestFocus() }
    // System back closes only the overlay, not the screen beneath it.
    BackHandler(onBack = onClose)
    // Reads the query and scope at call time, so the IME Search key and the search button always
    // send the current field text and chip choice.
    val run = {
        if (thisChannel.value) {
            // The current lane is split into its chat id and optional thread id, so a search in a
            // thread is scoped to that thread.
            val (chatId, threadId) = controller.chat.parseLane(controller.chat.currentLane.value)
            controller.search(query.value, "channel", chatId, threadId)
        } else {
            // Scope All passes only the query.
            controller.search(query.value)
        }
    }
    Surface(Modifier.fillMaxSize(), color = IrisColors.background) {
        Column {
            Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Close search") }
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    modifier = Modifier.weight(1f).focusRequester(focus),
                    placeholder = { Text("Search messages") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { run() }),
                    trailingIcon = {
                        if (query.value.isNotEmpty()) {
                            // Both steps are needed. Emptying only the field would leave the
                            // controller's old hits and last query on screen.
                            IconButton(onClick = {
                                query.value = ""
                                controller.clearSearch()
                            }) { Icon(Icons.Filled.Close, "Clear search") }
                        }
                    },
                )
                IconButton(onClick = run) { Icon(Icons.Filled.Search, "Run search") }
            }
            Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Switching a chip only changes the scope; it does not rerun the search until the
                // user submits again.
                FilterChip(selected = !thisChannel.value, onClick = { thisChannel.value = false }, label = { Text("All") })
                FilterChip(selected = thisChannel.value, onClick = { thisChannel.value = true }, label = { Text("This channel") })
            }
            if (searching) LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 4.dp))
            // This uses lastQuery rather than the field text. An empty list is silent before any
            // search and after a clear, and typing a new, unrun query does not flash "No results".
            if (!searching && hits.isEmpty() && lastQuery.isNotEmpty()) {
                Text("No results", Modifier.padding(16.dp), color = IrisColors.textMuted)
            }
            // One list for the count, the keys and the rows (the list content runs later than this).
            val hitList = hits
            val hitItem = SearchHitItem(hitList, controller, onJump)
            // Keys join chatId, threadId and messageId with slashes, and a missing thread prints
            // as "null", e.g. "general/null/m1". LazyColumn needs these keys to be distinct across
            // the list. They let scroll position and row state follow a hit when results change.
            val hitKey = ItemKeyFunction({ (it as SearchHit).let { h -> "${h.chatId}/${h.threadId}/${h.messageId}" } }, hitList)
            LazyColumn(Modifier.fillMaxSize()) {
                // The index-based items overload takes its count, keys and rows all from hitList,
                // so the three stay in step.
                items(hitList.size, key = { hitKey(it)!! }, contentType = ItemContentTypeFunction(DefaultItemKey, hitList)) { i ->
                    hitItem(this, i)
                }
            }
        }
    }
}

/** A palette row: what it is called, a hint (shortcut or description) and what it does. */
internal class PaletteEntry(val label: String, val hint: String, val action: () -> Unit)

/** Command palette (Ctrl+K): entries filtered and ordered by fuzzyScore; Enter runs the first. */
@Composable
internal fun CommandPalette(entries: List<PaletteEntry>, onDismiss: () -> Unit) {
    /**
     * Starts empty on every opening; nothing is carried between palette sessions.
     */
    val query = remember { mutableStateOf("") }
    /**
     * Recomputed only when the query or the entry list changes. Negative fuzzyScore drops an
     * entry, and sortedBy is stable, so lower scores come first and ties keep the caller's order.
     * For example, scores 3, -1, 0 show the third entry, then the first.
     */
    val shown = remember(query.value, entries) {
        entries.map { it to fuzzyScore(query.value, it.label) }
            .filter { it.second >= 0 }
            .sortedBy { it.second }
            .map { it.first }
    }
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focus.requestFocus() }
    BackHandler(onBack = onDismiss)
    /**
     * The palette is dismissed first, then the chosen entry's action runs.
     */
    val choose = { e: PaletteEntry ->
        onDismiss()
        e.action()
    }
    /**
     * A half-transparent scrim covers the screen. Tapping it dismisses the palette, and the null
     * indication means it draws no ripple.
     */
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable(remember { MutableInteractionSource() }, null, onClick = onDismiss),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The panel fills the width on narrow screens but never grows past 560dp, and it sits 48dp
        // below the top.
        Surface(
            Modifier.padding(top = 48.dp, start = 16.dp, end = 16.dp).widthIn(max = 560.dp).fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = IrisColors.surface,
        ) {
            Column(Modifier.padding(8.dp)) {
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(focus),
                    placeholder = { Text("Type a command") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(onGo = { shown.firstOrNull()?.let(choose) }),
                )
                // The list is capped at 360dp tall and scrolls beyond that.
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // Rows have no key, so they are tracked by position as the filter reorders
                    // them.
                    items(shown.size, contentType = NullContentType) { i ->
                        val e = shown[i]
                        Row(
                            Modifier.fillMaxWidth().clickable { choose(e) }.padding(horizontal = 8.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(e.label, Modifier.weight(1f), color = IrisColors.textBright, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // The hint is capped at 200dp so a long description cannot squeeze the
                            // label out.
                            Text(e.hint, Modifier.widthIn(max = 200.dp), color = IrisColors.textDim, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
    }
}
