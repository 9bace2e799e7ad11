package iris.platform

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button content slot for the QR scan button.
object PlatformQrSingletons {
    /**
     * One shared lambda instance, reused by every scan button.
     */
    val scanQrLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Scan QR") }
}
