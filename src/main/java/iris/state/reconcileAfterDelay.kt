/*
 * Waits two seconds, then resends messages that failed for lack of network.
 */
package iris.state

import kotlinx.coroutines.delay

internal suspend fun IrisController.reconcileAfterDelay() {
    delay(2_000)
    reconcileAllFailedSends()
}
