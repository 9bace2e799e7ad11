/*
 * Mirrors each Boolean the flow emits into the given Compose state, so the latest value drives
 * recomposition.
 */
package iris.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class AtBottomCollector(private val isAtBottom: MutableState<Boolean>) :
    FlowCollector<Boolean> {
    override suspend fun emit(atBottom: Boolean) {
        isAtBottom.value = atBottom
    }
}
