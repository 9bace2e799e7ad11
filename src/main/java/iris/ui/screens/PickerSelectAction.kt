/*
 * Wraps a picker item as a callback that forwards the chosen value, with the picker's id, to
 * controller.selectPicker.
 */
package iris.ui.screens

import iris.data.ChatItem
import iris.data.PickerItem
import iris.state.IrisController

private class PickerSelectAction(
    private val controller: IrisController,
    private val item: ChatItem,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // The cast throws unless the item is a PickerItem.
        controller.selectPicker((item as PickerItem).id, value)
    }
}
