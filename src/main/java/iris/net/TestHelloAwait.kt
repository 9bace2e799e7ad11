/*
 * Suspends until opened completes, rethrowing its exception if it failed.
 */
package iris.net

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitHelloOpened(opened: CompletableDeferred<Unit>) {
    opened.await()
}
