/*
 * Holds HTML and an optional title; ArtifactPreview.show builds one per call.
 */
package iris.ui

data class ArtifactPreviewData(
    val html: String,
    val title: String?,
)
