package iris.net

import iris.util.IrisLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun GatewayClient.runConnectLoop(scope: CoroutineScope, gateway: HttpGateway) {
    var failures = 0
    val recvJob = scope.launch { httpReceiveLoop(gateway) }
    // Probe the daemon periodically while the receive job runs and reconnect
    // after repeated failed probes.
    while (recvJob.isActive) {
        // The first probe runs only after 10 s, so a receive job that ends sooner is never probed.
        delay(10_000L)
        val ok = try {
            gateway.health()
        } catch (e: Exception) {
            // A TLS failure stops the loop at once instead of counting toward the two-failure
            // limit.
            if (failTls(e)) {
                recvJob.cancel()
                break
            }
            false
        }
        if (ok) {
            failures = 0
        } else {
            failures++
            if (failures >= 2) {
                recvJob.cancel()
                break
            }
        }
        // Server-silence watchdog: going this long without any frame means the
        // stream is treated as dead no matter what the health probe says.
        if (lastFrameMs > 0L && nowMs() - lastFrameMs > GatewayClient.STALE_STREAM_TIMEOUT_MS) {
            IrisLog.w("receive stream stale (no frames for ${GatewayClient.STALE_STREAM_TIMEOUT_MS}ms); forcing reconnect")
            recvJob.cancel()
            break
        }
    }
    // Waits for the cancelled receive job to finish before returning.
    recvJob.join()
}
