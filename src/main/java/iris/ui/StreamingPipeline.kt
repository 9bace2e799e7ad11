package iris.ui

import com.mikepenz.markdown.model.StreamingMarkdownState

// Streaming markdown state together with the text shown so far and whether streaming has finished.
internal data class StreamingPipeline(
    val state: StreamingMarkdownState,
    val displayed: String,
    val done: Boolean,
)
