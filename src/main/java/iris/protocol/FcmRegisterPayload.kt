package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 登记 FCM token 的 payload。
 */
@Serializable
data class FcmRegisterPayload(
    @SerialName("fcm_token") val fcmToken: String? = null,
    @SerialName("ntfy_topic") val ntfyTopic: String? = null,
)
