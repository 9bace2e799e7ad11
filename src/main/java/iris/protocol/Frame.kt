package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Top-level frame of the Iris protocol. Serialized field names are snake_case.
 */
@Serializable
data class Frame(
    val v: Int = PROTOCOL_VERSION, // protocol version
    val id: Int? = null, // frame sequence number
    val type: String,
    @SerialName("chat_id") val chatId: String? = null,
    @SerialName("thread_id") val threadId: String? = null,
    val cursor: Long? = null,
    val payload: JsonElement = JsonObject(emptyMap()),
) {
    /**
     * Decodes the payload as a typed value; the caller is responsible for the type being right.
     * Returns null when decoding fails.
     */
    inline fun <reified T> payloadAs(): T? = try {
        // Payload is turned back into text and decoded with IrisJson's settings and module. A
        // missing serializer for T also throws, so that case returns null as well.
        IrisJson.instance.decodeFromString(IrisJson.instance.serializersModule.serializer<T>(), payload.toString())
    } catch (e: Exception) { null }
}
