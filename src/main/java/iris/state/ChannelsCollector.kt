/*
 * Persists every emitted channel list by handing it to the controller's chat database via
 * saveChannels.
 */
package iris.state

import iris.protocol.ChannelInfo

import kotlinx.coroutines.flow.FlowCollector

internal class ChannelsCollector(private val controller: IrisController) :
    FlowCollector<List<ChannelInfo>> {
    override suspend fun emit(channels: List<ChannelInfo>) {
        controller.chatDb.saveChannels(channels)
    }
}
