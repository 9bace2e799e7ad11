/*
 * Opens the event stream from the stored sync cursor and discards every event it receives.
 */
package iris.net

import kotlinx.coroutines.CompletableDeferred

internal suspend fun GatewayClient.testHelloJob(
    gateway: HttpGateway,
    opened: CompletableDeferred<Unit>,
) {
    try {
        gateway.events(
            store.syncCursor,
            { opened.complete(Unit) },
            { },
            { },
            { },
        )
    } catch (e: Exception) {
        // A failure before the stream opens reaches whoever awaits opened.
        opened.completeExceptionally(e)
    }
}
