/*
 * Stores each emitted lane key in the chat database under the META_LAST_LANE metadata key.
 */
package iris.state

import kotlinx.coroutines.flow.FlowCollector

internal class LastLaneCollector(private val controller: IrisController) : FlowCollector<String> {
    override suspend fun emit(lane: String) {
        controller.chatDb.metaPut(IrisController.META_LAST_LANE, lane)
    }
}
