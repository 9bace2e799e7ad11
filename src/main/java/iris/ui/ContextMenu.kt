package iris.ui

import androidx.compose.ui.Modifier

/**
 * Right-click hook; on this platform the handler is ignored and the modifier is returned unchanged.
 */
fun Modifier.rightClick(onRightClick: () -> Unit): Modifier = this
