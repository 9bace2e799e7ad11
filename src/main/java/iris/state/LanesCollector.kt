/*
 * Writes each emitted map of lane keys to chat items into the controller's chat database via
 * saveLanes.
 */
package iris.state

import iris.data.ChatItem

import kotlinx.coroutines.flow.FlowCollector

internal class LanesCollector(private val controller: IrisController) :
    FlowCollector<Map<String, List<ChatItem>>> {
    override suspend fun emit(lanes: Map<String, List<ChatItem>>) {
        controller.chatDb.saveLanes(lanes)
    }
}
