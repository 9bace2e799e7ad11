/*
 * Keeps an HTTP event stream open to an ntfy server and turns its events into local notifications
 * while the app is in the background. onStartCommand puts the service in the foreground and starts
 * a stream coroutine. stream() builds the topic URL from the secure store and reconnects in a
 * loop, readEvents splits the text into blank-line-terminated events, and handleData decodes each
 * event and posts a notification. onDestroy cancels the stream job and the scope, and cancelling
 * the stream also cancels the in-flight HTTP call.
 */
package iris.platform

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import iris.protocol.IrisJson
import iris.util.IrisLog
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.BufferedSource

/**
 * Foreground service that streams ntfy events for [AndroidSecureStore.ntfyTopic] and
 * shows a local notification when the app is not in the foreground ([AppBridge.foreground]).
 */
class NtfyListenerService : Service() {

    private companion object {
        const val LISTENER_CHANNEL = "iris_ntfy_listener"
        const val NOTIF_ID = 999001
        const val DEFAULT_NTFY_SERVER = "https://ntfy.sh"
    }

    /**
     * SupervisorJob keeps one failing child from cancelling the whole scope; the IO dispatcher is
     * used because call.execute() and the line reads block their thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var streamJob: Job? = null
    /**
     * If no bytes arrive for 60 s, a read throws; stream() catches this as a drop and reconnects
     * after its backoff.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Cancelling the previous job before launching keeps only one stream per service even when the
     * service is started repeatedly; START_STICKY asks the system to recreate the service after it
     * is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIF_ID, foregroundNotification())
        streamJob?.cancel()
        streamJob = scope.launch { stream() }
        return START_STICKY
    }

    override fun onDestroy() {
        streamJob?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * A blank topic ends the coroutine without connecting; the server falls back to the default
     * and loses one trailing slash, so server "srv/" with topic "t" gives "srv/t".
     */
    private suspend fun stream() {
        val store = AndroidSecureStore(AndroidEnv.context)
        val topic = store.ntfyTopic
        if (topic.isBlank()) return
        val base = store.ntfyServer.ifBlank { DEFAULT_NTFY_SERVER }.removeSuffix("/")
        val url = "$base/$topic"
        val request = Request.Builder()
            .url(url)
            .header("Accept", "text/event-stream")
            .build()
        // Reconnect with capped exponential backoff on drop.
        var backoffMs = 1_000L
        while (true) {
            val call = client.newCall(request)
            // A blocking read doesn't see cancellation, so cancelling the stream cancels the call.
            val cancelCall = CoroutineScope(currentCoroutineContext()).launch {
                try { awaitCancellation() } finally { call.cancel() }
            }
            try {
                call.execute().use { response ->
                    if (!response.isSuccessful) {
                        IrisLog.w("ntfy stream HTTP ${response.code}")
                    } else {
                        // Connected: the next drop waits 1 s again.
                        backoffMs = 1_000L
                        // Because use is inline, this return leaves stream() itself, so a missing
                        // body stops the loop with no reconnect.
                        val source = response.body?.source() ?: return
                        readEvents(source)
                        // Stream ended cleanly (server closed) — fall through to reconnect.
                    }
                }
            } catch (e: Exception) {
                // A read aborted by cancellation lands here too; the following delay then throws
                // because the job is cancelled, which ends the loop.
                IrisLog.w("ntfy stream dropped: ${e.message}")
            } finally {
                cancelCall.cancel()
            }
            // Clean closes and non-2xx replies also wait here. Delays run 1, 2, 4, 8, 16, then 30
            // s for every later retry until a stream connects.
            delay(backoffMs)
            backoffMs = (backoffMs * 2).coerceAtMost(30_000L)
        }
    }

    /**
     * Fields of the current event come from X-Data, X-Title and data: lines, with a later line of
     * the same kind overwriting an earlier one. An empty line ends the event, and all three fields
     * reset even when no X-Data was seen. Events lacking X-Data are skipped, a final event with no
     * trailing blank line is dropped, and IOExceptions propagate to stream().
     */
    @Throws(IOException::class)
    private fun readEvents(source: BufferedSource) {
        var dataJson: String? = null
        var title: String? = null
        var msgBody: String? = null
        while (true) {
            val line = source.readUtf8Line() ?: break
            when {
                line.startsWith("X-Data:") ->
                    dataJson = line.removePrefix("X-Data:").trim()
                line.startsWith("X-Title:") ->
                    title = line.removePrefix("X-Title:").trim()
                line.startsWith("data:") ->
                    msgBody = line.removePrefix("data:").trim()
                line.isEmpty() -> {
                    val payloadJson = dataJson
                    if (payloadJson != null) {
                        handleData(payloadJson, title, msgBody)
                    }
                    dataJson = null
                    title = null
                    msgBody = null
                }
                else -> Unit
            }
        }
    }

    private fun handleData(dataJson: String, title: String?, msgBody: String?) {
        val obj = try {
            IrisJson.instance.decodeFromString<JsonObject>(dataJson)
        } catch (_: Exception) {
            null
        }
        // Invalid X-Data still notifies, using chat "default" and no thread.
        val chatId = obj?.str("chat_id") ?: "default"
        val threadId = obj?.str("thread_id")
        // The body is used when non-blank, else the title, else ""; for example an empty data line
        // with title "Hi" gives text "Hi" and heading "Hi".
        val text = msgBody?.takeIf { it.isNotBlank() } ?: title.orEmpty()
        val heading = title ?: "Iris"

        // Events arriving in the foreground are discarded here, not queued for later.
        if (AppBridge.foreground) return

        val granted = ContextCompat.checkSelfPermission(
            AndroidEnv.context,
            android.Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        // Without the POST_NOTIFICATIONS grant the event is dropped silently.
        if (!granted) return

        IrisNotifications.post(AndroidEnv.context, chatId, null, heading, text, threadId)
    }

    /**
     * Creates the minimum-importance channel only if it is absent, then builds the ongoing
     * notification required by startForeground.
     */
    private fun foregroundNotification(): Notification {
        val context = AndroidEnv.context
        val nm = context.getSystemService(NotificationManager::class.java)!!
        if (nm.getNotificationChannel(LISTENER_CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    LISTENER_CHANNEL,
                    "Iris push listener",
                    NotificationManager.IMPORTANCE_MIN,
                ),
            )
        }
        return NotificationCompat.Builder(context, LISTENER_CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Iris")
            .setContentText("Listening for messages")
            .setOngoing(true)
            .build()
    }
}

/**
 * Returns the content of a primitive value and null when the receiver is null, the key is missing
 * or the value is an object or array.
 */
private fun JsonObject?.str(key: String): String? =
    (this?.get(key) as? JsonPrimitive)?.content
