/*
 * ChatRowItemContent holds the list of chat rows and the screen's shared Compose state holders. A
 * lazy list calls its LazyItemScope.invoke extension once per index. Each call looks up the row,
 * picks a composable by the row's type, and reads the settings states on every composition. The
 * message callbacks write back into the selection, toast and delete-confirm states that the screen
 * owns. Cancelling a stream and choosing a picker option go to the controller.
 */
package iris.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp

import iris.data.MessageItem
import iris.data.PickerItem
import iris.data.ToolItem
import iris.state.IrisController
import iris.state.ToolDetail

/** Renders one row of the chat list: a day separator, a message, a tool card or a picker. */
internal class ChatRowItemContent(
    private val items: List<ChatRow>,
    private val bubbleMaxWidth: Dp,
    private val controller: IrisController,
    private val clipboard: ClipboardManager,
    private val reasoningAutoCollapse: State<Boolean>,
    private val selectionMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
    private val toastMessage: MutableState<String?>,
    private val deleteConfirmFromMenu: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
    private val runtimeFooterEnabled: State<Boolean>,
    private val runtimeFooterFields: State<Set<RuntimeField>>,
    private val streamSmoothness: State<Float>,
    private val toolDetail: State<ToolDetail>,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, because an out-of-range index throws before anything is
        // composed.
        when (val row = items[index]) {
            is ChatRow.Day -> DaySeparator(row.label)
            is ChatRow.Item -> when (val item = row.item) {
                is MessageItem -> {
                    // System messages skip the bubble, so they get none of the select, copy or
                    // delete callbacks.
                    if (item.isSystem) {
                        SystemMessage(item)
                    } else {
                        // Only finished messages can be selected, copied or deleted
                        val selectable = !item.streaming && !item.pending
                        // The bubble's selectionMode is true only for a finished message, so a
                        // streaming reply shows no selection UI even while the screen is
                        // selecting.
                        MessageBubble(
                            msg = item,
                            maxWidth = bubbleMaxWidth,
                            autoCollapseReasoning = reasoningAutoCollapse.value,
                            onCancel = { controller.cancelStreaming(item.id) },
                            selectionMode = selectionMode.value && selectable,
                            selected = selectable && item.id in selectedIds.value,
                            onToggleSelect = {
                                if (selectable) {
                                    // Membership is toggled by building a new set, so the
                                    // MutableState sees a changed value; for example, {a, b}
                                    // tapped on a gives {b}, and tapped on c gives {a, b, c}.
                                    selectedIds.value =
                                        if (item.id in selectedIds.value) {
                                            selectedIds.value - item.id
                                        } else {
                                            selectedIds.value + item.id
                                        }
                                    // Deselecting the last message ends selection mode; for
                                    // example, {a} tapped on a gives an empty set, and
                                    // selectionMode becomes false.
                                    if (selectedIds.value.isEmpty()) selectionMode.value = false
                                }
                            },
                            onEnterSelection = {
                                if (selectable) {
                                    selectionMode.value = true
                                    // Entering selection replaces any earlier selection with this
                                    // message alone, unlike onStartSelection, which adds to it.
                                    selectedIds.value = setOf(item.id)
                                }
                            },
                            onCopyText = if (selectable) ({
                                // The raw item text is copied as an AnnotatedString, and then a
                                // toast message is posted through the shared state.
                                clipboard.setText(AnnotatedString(item.text))
                                toastMessage.value = "已复制"
                            }) else null,
                            onRequestDelete = if (selectable) ({
                                // The delete request targets only this message and discards any
                                // existing selection, then marks the menu as the origin before the
                                // confirm dialog flag is raised.
                                selectedIds.value = setOf(item.id)
                                deleteConfirmFromMenu.value = true
                                showDeleteConfirm.value = true
                            }) else null,
                            onStartSelection = if (selectable) ({
                                selectionMode.value = true
                                // This path adds the message to the current selection rather than
                                // replacing it.
                                selectedIds.value = selectedIds.value + item.id
                            }) else null,
                            showRuntimeFooter = runtimeFooterEnabled.value,
                            runtimeFields = runtimeFooterFields.value,
                            streamSmoothness = streamSmoothness.value,
                        )
                    }
                }

                is ToolItem -> {
                    val detail = toolDetail.value
                    // With ToolDetail.NOTHING the row composes nothing, so the tool item is hidden
                    // but still holds its index.
                    if (detail != ToolDetail.NOTHING) ToolCard(item, detail)
                }

                is PickerItem -> PickerCard(item) { choice ->
                    controller.selectPicker(item.id, choice)
                }
            }
        }
    }
}
