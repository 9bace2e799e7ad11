/*
 * Runs a single camera QR scan and hands the text back as this activity's result. When the camera
 * permission is missing, onCreate asks for it, and the answer either starts the preview or
 * cancels. onResume and onPause start and stop the preview only while the permission is held. The
 * first decoded QR code sets the result and finishes the activity.
 */
package iris.platform

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory

/**
 * Camera QR scanner started by [QrScanButton]: returns [Activity.RESULT_OK] with the scanned text
 * in the "qr" extra, or [Activity.RESULT_CANCELED] when the user backs out or denies the camera.
 */
class QrScanActivity : ComponentActivity() {

    private lateinit var barcodeView: DecoratedBarcodeView

    /**
     * A denial ends the scan as cancelled rather than leaving a blank screen.
     */
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) barcodeView.resume() else cancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        barcodeView = DecoratedBarcodeView(this)
        barcodeView.decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
        barcodeView.setStatusText("Point the camera at the gateway's pairing QR code")
        setContentView(barcodeView)
        barcodeView.decodeSingle { result ->
            setResult(Activity.RESULT_OK, Intent().putExtra("qr", result.text))
            finish()
        }
        if (!hasCamera()) cameraPermission.launch(Manifest.permission.CAMERA)
    }

    override fun onResume() {
        super.onResume()
        // Without the permission, resuming waits for the permission callback, which resumes the
        // view itself once the permission is granted.
        if (hasCamera()) barcodeView.resume()
    }

    override fun onPause() {
        super.onPause()
        barcodeView.pause()
    }

    private fun hasCamera(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    private fun cancel() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }
}
