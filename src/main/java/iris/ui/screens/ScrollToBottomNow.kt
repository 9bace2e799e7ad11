/*
 * A reusable suspend lambda that calls scrollToBottom on the given list state with its flag set to
 * true.
 */
package iris.ui.screens

import androidx.compose.foundation.lazy.LazyListState

internal val scrollToBottomNow: suspend (LazyListState) -> Unit = {
    scrollToBottom(it, true)
}
