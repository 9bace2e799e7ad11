/*
 * Holds a single observable preview slot that show fills with HTML and a title and hide clears to
 * null.
 */
package iris.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

/**
 * Singleton holder for the current artifact preview.
 */
object ArtifactPreview {
    private val _current: MutableState<ArtifactPreviewData?> = mutableStateOf<ArtifactPreviewData?>(null)
    /**
     * Exposed read-only so only show and hide can change it.
     */
    val current: State<ArtifactPreviewData?> get() = _current

    fun show(html: String, title: String?) {
        _current.value = ArtifactPreviewData(html, title)
    }

    fun hide() {
        _current.value = null
    }
}
