/*
 * A no-argument callback that passes its stored search hit to onJump.
 */
package iris.ui.screens

import iris.protocol.SearchHit

internal class SearchHitJumpAction(
    private val onJump: (SearchHit) -> Unit,
    private val hit: SearchHit,
) : () -> Unit {
    override fun invoke() = onJump(hit)
}
