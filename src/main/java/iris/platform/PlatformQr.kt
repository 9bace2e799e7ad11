/*
 * Supplies a Compose button that starts QrScanActivity for a result and passes the scanned text,
 * or null, to the caller's callback.
 */
package iris.platform

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * Opens [QrScanActivity] and calls [onResult] with the scanned text, or `null` if the scan
 * did not complete successfully.
 */
@Composable
internal fun QrScanButton(
    onResult: (String?) -> Unit,
) {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val text = if (result.resultCode == Activity.RESULT_OK) {
            // The text is read from the "qr" extra, so an OK result with no data or no such extra
            // still yields null.
            result.data?.getStringExtra("qr")
        } else {
            null
        }
        onResult(text)
    }
    Button(onClick = {
        val activity = context.resolveActivity()
        if (activity != null) {
            launcher.launch(Intent(activity, QrScanActivity::class.java))
        }
    }) {
        Text("Scan QR")
    }
}

/**
 * Unwraps ContextWrapper base contexts recursively until an Activity appears, returning null for
 * any other context.
 */
private fun Context.resolveActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.resolveActivity()
    else -> null
}
