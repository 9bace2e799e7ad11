package iris.platform

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import iris.state.IrisController

fun isAppForeground(): Boolean = AppBridge.foreground

fun setActiveController(controller: Any?) {
    // Any value that is not an IrisController clears the active controller to null.
    AppBridge.controller = controller as? IrisController
}

private val ntfyStoreLock = Any()
// Cache one SecureStore rather than allocating per sync call. Double-checked
// locking via synchronized so concurrent observers don't construct two stores.
@Volatile private var cachedNtfyStore: AndroidSecureStore? = null

private fun ntfyStore(context: Context): AndroidSecureStore {
    // Lock-free fast path; @Volatile makes a store published by another thread visible here.
    cachedNtfyStore?.let { return it }
    return synchronized(ntfyStoreLock) {
        // Checks again under the lock so two racing callers share one store.
        cachedNtfyStore ?: AndroidSecureStore(context).also { cachedNtfyStore = it }
    }
}

/**
 * Start the foreground ntfy listener when the backend is `ntfy` and a
 * non-blank topic is saved; stop it otherwise.
 */
fun syncNtfyListener(backend: String) {
    val context = AndroidEnv.context
    val intent = Intent(context, NtfyListenerService::class.java)
    val store = ntfyStore(context)
    val isNtfy = backend == "ntfy"
    val topic = store.ntfyTopic
    // A blank topic stops the listener even when the backend is ntfy.
    if (isNtfy && topic.isNotBlank()) {
        ContextCompat.startForegroundService(context, intent)
    } else {
        context.stopService(intent)
    }
}

fun postSystemNotification(chatId: String?, chatName: String?, title: String, body: String, threadId: String?) {
    val context = AndroidEnv.context
    // Notifications without a chat id all share the "default" conversation.
    val conversationId = chatId ?: "default"
    // No-op without the POST_NOTIFICATIONS permission.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    ) return
    IrisNotifications.post(context, conversationId, chatName, title, body, threadId)
}
