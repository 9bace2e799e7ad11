/*
 * Suspending helper that calls scrollToBottom on the list state, passing true.
 */
package iris.ui.screens

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToBottomOnStart(listState: LazyListState){
  scrollToBottom(listState, true)
}
