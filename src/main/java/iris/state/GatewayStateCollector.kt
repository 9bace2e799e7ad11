/*
 * Reacts to each gateway connection state. On Connected it marks the status online, records the
 * pushed cursor, stores push settings, syncs the ntfy listener, applies a parked deep link and
 * requests the command catalog. After an announced restart it also posts an online notice once. A
 * drop from Connected to Reconnecting finalizes interrupted replies and clears the version.
 */
package iris.state

import iris.net.GatewayClient
import iris.platform.syncNtfyListener
import kotlinx.coroutines.flow.FlowCollector

// Tracks gateway connection state changes and remembers the previous state.
internal class GatewayStateCollector(
    private val owner: IrisController
) : FlowCollector<GatewayClient.State> {
    private var prevState: GatewayClient.State? = null

    override suspend fun emit(value: GatewayClient.State) {
        // Captured before the overwrite so the Reconnecting check sees the preceding state.
        val prev = prevState
        prevState = value
        if (value is GatewayClient.State.Connected) {
            owner._gatewayStatus.value = "online"
            owner.lastPushedCursor = value.lastPushedCursor
            if (value.caps.pushNtfyServer.isNotBlank()) {
                owner.store.ntfyServer = value.caps.pushNtfyServer
            }
            owner.store.pushBackend = value.caps.push
            syncNtfyListener(value.caps.push)
            owner.applyDeepLink()
            owner.requestCommandsCatalog()
            if (owner.restartAnnounced) {
                owner.restartAnnounced = false
                val chat = owner.chat
                val sessionId = owner.homeChannel.value
                chat.addSystemMessage(sessionId, GATEWAY_ONLINE_MSG)
            }
        } else if (value is GatewayClient.State.Reconnecting && prev is GatewayClient.State.Connected) {
            owner.chat.finalizeInterrupted()
            owner._gatewayVersion.value = ""
        }
    }
}
