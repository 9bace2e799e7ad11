/*
 * Saves each new FCM token and registers it with the gateway. Turns data-only pushes into local
 * notifications through IrisNotifications when no live gateway connection is there to deliver
 * them.
 */
package iris.platform

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import iris.net.GatewayClient
import iris.protocol.fcmRegisterFrame
import iris.state.IrisController

class IrisFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        val context = applicationContext
        // The token is stored before the controller check, so it is kept even when no controller
        // exists yet to register it.
        val store = AndroidSecureStore(context)
        store.fcmToken = token
        val controller: IrisController = AppBridge.controller ?: return
        val client = controller.client
        val ntfyTopic = store.ntfyTopic
        // A blank ntfy topic is sent as null rather than as an empty string.
        client.sendFrame(
            fcmRegisterFrame(
                token,
                ntfyTopic.takeIf { it.isNotBlank() }
            )
        )
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Only data-only messages are shown here, and only while the app is in
        // the background and the gateway connection is not live.
        if (AppBridge.foreground) return
        if (AppBridge.controller?.client?.state?.value is GatewayClient.State.Connected) return
        if (message.notification != null) return

        val data = message.data
        val chatId = data["chat_id"] ?: "default"
        val threadId = data["thread_id"]
        val title = data["title"] ?: "Iris"
        // The body falls back to the title, then to an empty string. A missing chat_id becomes
        // "default", so all such pushes share one channel and one notification id.
        val body = data["body"] ?: data["title"] ?: ""

        if (ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        IrisNotifications.post(applicationContext, chatId, null, title, body, threadId)
    }
}
