/*
 * Persists the cursor at once when the view leaves the bottom, and marks the current lane read on
 * reaching it.
 */
package iris.state

import kotlinx.coroutines.flow.FlowCollector

internal class ReadStateCollector(private val controller: IrisController) : FlowCollector<Boolean> {
    override suspend fun emit(atBottom: Boolean) {
        if (!atBottom) controller.persistCursorNow()
        // Marking read needs both the emitted flag and the controller's currentLaneAtBottom to be
        // true.
        if (atBottom && controller.currentLaneAtBottom) controller.markCurrentLaneRead()
    }
}
