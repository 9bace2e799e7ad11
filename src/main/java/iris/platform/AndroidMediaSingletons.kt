/*
 * Holds fixed Text labels as RowScope composable lambdas, ready to pass as the row content of the
 * media picker buttons.
 */
package iris.platform

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button content slots for the Android media pickers.
object AndroidMediaSingletons {
    val pickFileLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Pick a file") }

    val chooseImageLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Choose image…") }
}
