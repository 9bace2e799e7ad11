package iris

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import iris.platform.AndroidSecureStore
import iris.platform.AppBridge
import iris.platform.IrisNotifications
import iris.util.PairLink

/**
 * The app's single screen host: builds the secure store once, hands [IrisApp] the deep links of
 * the launching intent (and of later ones, the activity being singleTop), and tells [AppBridge]
 * whether the app is in the foreground.
 */
class MainActivity : ComponentActivity() {

    private var deepLinkChatId by mutableStateOf<String?>(null)
    private var deepLinkThreadId by mutableStateOf<String?>(null)
    private var deepLinkPair by mutableStateOf<PairLink?>(null)

    // The answer needs no handling: without the permission notifications are simply not posted.
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
        val store = AndroidSecureStore(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            IrisApp(
                store = store,
                deepLinkChatId = deepLinkChatId,
                deepLinkThreadId = deepLinkThreadId,
                deepLinkPair = deepLinkPair,
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        AppBridge.foreground = true
    }

    override fun onStop() {
        AppBridge.foreground = false
        super.onStop()
    }

    private fun handleIntent(intent: Intent?) {
        when (intent?.action) {
            IrisNotifications.ACTION_OPEN_CHAT -> {
                deepLinkChatId = intent.getStringExtra("chat_id")
                deepLinkThreadId = intent.getStringExtra("thread_id")
            }
            // Anything that is not a pairing link leaves the form as it was.
            Intent.ACTION_VIEW -> intent.dataString?.let(PairLink::parse)?.let { deepLinkPair = it }
        }
    }
}
