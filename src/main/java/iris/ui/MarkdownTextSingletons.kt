package iris.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.mikepenz.markdown.compose.components.MarkdownComponentModel
import com.mikepenz.markdown.m3.elements.MarkdownCheckBox

// Composable lambdas used by MarkdownText.kt.
internal object MarkdownTextSingletons {
    // Renders a task-list checkbox element.
    val checkBoxComponent: @Composable (MarkdownComponentModel) -> Unit = {
        MarkdownCheckBox(it.content, it.node, it.typography.text)
    }

    // Icon of the copy-code button.
    val copyCodeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.ContentCopy,
            contentDescription = "Copy code",
            tint = Color.White.copy(alpha = 0.6f),
        )
    }
}
