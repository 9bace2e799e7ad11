package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Payload that registers the FCM token.
 */
@Serializable
data class FcmRegisterPayload(
    @SerialName("fcm_token") val fcmToken: String? = null,
    @SerialName("ntfy_topic") val ntfyTopic: String? = null,
)
