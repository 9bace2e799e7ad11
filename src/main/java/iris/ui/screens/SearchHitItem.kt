/*
 * Renders one search hit of a lazy list by index, passing it with the controller's channels to
 * SearchHitRow.
 */
package iris.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import iris.protocol.SearchHit
import iris.state.IrisController

internal class SearchHitItem(
    private val items: List<SearchHit>,
    private val controller: IrisController,
    private val onJump: (SearchHit) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Requires i to be a valid index into items.
        val hit = items[i]
        val channels = controller.channels
        // Keyed on onJump and hit, so the row keeps the same click lambda across recompositions
        // until either changes.
        val onClick = remember(onJump, hit) { { onJump(hit) } }
        SearchHitRow(hit, channels, onClick)
    }
}
