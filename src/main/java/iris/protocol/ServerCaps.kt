package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Capabilities advertised by the server. Every field has a default, so a
// missing key falls back to it instead of failing the decode.
@Serializable
data class ServerCaps(
    val streaming: Boolean = false,
    val reasoning: Boolean = false,
    val tools: Boolean = false,
    val media: Boolean = false,
    val search: Boolean = false,
    @SerialName("commands_catalog") val commandsCatalog: Boolean = false,
    // Push transport advertised by the server; "fcm" when the key is absent.
    // Kept as a plain String so an unknown value does not break parsing.
    val push: String = "fcm",
    // Server used for ntfy push; empty when not advertised.
    @SerialName("push_ntfy_server") val pushNtfyServer: String = "",
    val pickers: Boolean = false,
    // Version reported by the server; empty when not advertised.
    @SerialName("app_version") val appVersion: String = "",
)
