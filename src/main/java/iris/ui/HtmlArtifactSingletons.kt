package iris.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import iris.ui.theme.IrisColors

// Composable lambdas used by HtmlArtifact.kt.
internal object HtmlArtifactSingletons {
    // Label of the preview button.
    val previewButtonContent: @Composable RowScope.() -> Unit = {
        Text("Preview", style = MaterialTheme.typography.bodyMedium)
    }

    // Icon of the close-preview button.
    val closePreviewIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close,
            contentDescription = "Close preview",
            tint = IrisColors.textSecondary,
        )
    }
}
