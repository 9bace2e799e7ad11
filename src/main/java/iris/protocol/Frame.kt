package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Iris 协议顶层帧。序列化字段名为 snake_case。
 */
@Serializable
data class Frame(
    val v: Int = 1, // 协议版本
    val id: Int? = null, // 帧序号
    val type: String,
    @SerialName("chat_id") val chatId: String? = null,
    @SerialName("thread_id") val threadId: String? = null,
    val cursor: Long? = null,
    val payload: JsonElement = JsonObject(emptyMap()),
) {
    /**
     * 把 payload 解码为强类型 —— 调用方负责 type 正确性。
     * 解码失败返回 null。
     */
    inline fun <reified T> payloadAs(): T? = try {
        // Payload is turned back into text and decoded with IrisJson's settings and module. A
        // missing serializer for T also throws, so that case returns null as well.
        iris.protocol.IrisJson.instance.decodeFromString(iris.protocol.IrisJson.instance.serializersModule.serializer<T>(), payload.toString())
    } catch (e: Exception) { null }
}
