package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Generic runtime metadata (model, context usage, cwd, latency, cost). */
@Serializable
data class RuntimeMeta(
 val model: String? = null,
 @SerialName("context_pct") val contextPct: Int? = null,
 val cwd: String? = null,
 val latency: Double? = null,
 val cost: Double? = null,
)
