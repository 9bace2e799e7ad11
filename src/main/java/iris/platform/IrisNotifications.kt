/*
 * Posts one notification per chat on a per-chat channel, with a tap action that opens that chat.
 * post creates the channel on demand and builds an explicit OPEN_CHAT intent carrying chat_id and
 * an optional thread_id. It then notifies under an id derived from the chat id.
 */
package iris.platform

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

object IrisNotifications {

    const val CHANNEL_PREFIX = "iris_chat_"
    const val ACTION_OPEN_CHAT = "dev.iris.app.OPEN_CHAT"
    private const val NOTIF_ID_BASE = 1000000

    /**
     * The prefix is 10 characters long, so only the first 54 characters of the chat id count, and
     * longer ids that share that start share a channel.
     */
    private fun channelIdFor(chatId: String): String =
        (CHANNEL_PREFIX + chatId).take(64)

    fun ensureChannel(context: Context, chatId: String, chatName: String? = null) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val id = channelIdFor(chatId)
        val name = chatName ?: chatId
        // A channel is created only when it is missing, so the name from the first caller stays.
        // The push service passes a null chatName, which names the channel by chatId.
        if (nm.getNotificationChannel(id) == null) {
            val channel = NotificationChannel(
                id,
                name,
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Iris messages for $name"
            }
            nm.createNotificationChannel(channel)
        }
    }

    fun post(
        context: Context,
        chatId: String,
        chatName: String?,
        title: String,
        body: String,
        threadId: String?
    ) {
        ensureChannel(context, chatId, chatName)
        // Keep notifications from different chats concurrent, and give a stable id
        // per chat so a new message replaces the prior one instead of stacking.
        val notifId = NOTIF_ID_BASE + (chatId.hashCode() and 0xFFFFFF)

        val intent = Intent(ACTION_OPEN_CHAT).apply {
            setPackage(context.packageName)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("chat_id", chatId)
            if (threadId != null) putExtra("thread_id", threadId)
        }
        // Using notifId as the request code gives each chat its own pending intent, and
        // FLAG_UPDATE_CURRENT refreshes its extras on every post.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notifId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = NotificationCompat.Builder(context, channelIdFor(chatId))
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        nm.notify(notifId, notification)
    }
}
