/*
 * Renders a pairing form that collects a gateway URL and token and passes them to
 * IrisController.connect on a coroutine tied to this composition. Remembered state holds the field
 * text, a busy flag, the current error and any pending certificate fingerprint. doConnect is the
 * single submit path: it sets busy, clears the error, and sends a failure either to the error text
 * or to the fingerprint dialog. Confirming that dialog hands the fingerprint to the controller
 * before calling doConnect again, and a scanned pair link can replace both fields first.
 */
package iris.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import iris.net.TlsFingerprintRequired
import iris.platform.QrScanButton
import iris.platform.isDesktop
import iris.state.IrisController
import iris.ui.theme.IrisColors
import iris.util.PairLink
import kotlinx.coroutines.launch

/**
 * Pairing screen: gateway URL + token fields, an optional QR scanner on
 * non-desktop platforms, a Test & Connect button, a TLS fingerprint
 * confirmation dialog, and a help string at the bottom.
 *
 * @param prefillUrl initial value for the gateway URL field. A blank value
 *   falls back to "http://".
 * @param prefillToken initial value for the token field.
 * @param initialError if non-null, shown in red below the connect button.
 *   Cleared on resubmit.
 * @param tlsFingerprint if non-null, shown as an alert dialog asking the user
 *   to verify and confirm the certificate.
 */
@Composable
fun ConnectScreen(
    controller: IrisController,
    prefillUrl: String = "",
    prefillToken: String = "",
    initialError: String? = null,
    tlsFingerprint: String? = null,
) {
    val scope = rememberCoroutineScope()
    val urlState = remember { mutableStateOf(prefillUrl.ifBlank { "http://" }) }
    val tokenState = remember { mutableStateOf(prefillToken) }
    val busyState = remember { mutableStateOf(false) }
    // Like the fields, initialError and tlsFingerprint only seed these states once, after which
    // only this screen's own handlers change them.
    val errorState = remember { mutableStateOf(initialError) }
    val fingerprintState = remember { mutableStateOf(tlsFingerprint) }

    // The busy check matters even though the button is disabled while busy, because the dialog's
    // confirm handler calls this function directly.
    fun doConnect() {
        if (busyState.value) return
        busyState.value = true
        // Clearing the old error up front means a stale message never sits beside a new attempt.
        errorState.value = null
        scope.launch {
            val result = controller.connect(urlState.value.trim(), tokenState.value.trim())
            // Busy is reset before the result is inspected, so it drops on success and on every
            // failure alike; success changes nothing else here.
            busyState.value = false
            result.onFailure { error ->
                if (error is TlsFingerprintRequired) {
                    // A fingerprint failure opens the confirmation dialog instead of showing text,
                    // so errorState stays null on this path.
                    fingerprintState.value = error.fingerprint
                } else {
                    // An exception with a null message falls back to this fixed text.
                    errorState.value = error.message ?: "connection failed"
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(48.dp))

        // Brand header.
        Text(
            text = "Iris × Hermes",
            style = MaterialTheme.typography.headlineMedium,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Pair this device with your hermes gateway",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(32.dp))

        // Form panel — surface background with 16.dp corner radius,
        // 16.dp padding, full width.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(IrisColors.surface)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            OutlinedTextField(
                value = urlState.value,
                onValueChange = { urlState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Gateway URL") },
                placeholder = { Text("http://host:port") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true,
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = tokenState.value,
                onValueChange = { tokenState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Token") },
                placeholder = { Text("IRIS_TOKEN") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )

            // QR scanner — platform seam. Desktop has no camera, so the
            // button is only shown elsewhere. A scanned pair link fills
            // both fields.
            if (!isDesktop()) {
                Spacer(Modifier.height(12.dp))
                // A null result leaves both fields and any shown error untouched.
                QrScanButton { scanned: String? ->
                    if (scanned != null) {
                        // When the scanned text isn't a pair link, the parser's null result
                        // becomes the error message below the button.
                        val link = PairLink.parse(scanned)
                        if (link != null) {
                            // Scanned values overwrite whatever was typed, and no connect is
                            // started; the user still presses the button.
                            urlState.value = link.url
                            tokenState.value = link.token
                        } else {
                            errorState.value = "Couldn't read that QR code."
                        }
                    }
                }
            }

            Spacer(Modifier.height(24.dp))
            // Disabling while busy, together with the guard in doConnect, keeps only one connect
            // attempt in flight at a time.
            Button(
                onClick = { doConnect() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busyState.value,
            ) {
                // The label follows the same busy flag, so it reverts when the coroutine resets
                // busy.
                Text(if (busyState.value) "Testing connection…" else "Test & Connect")
            }

            // Reading the state into a local lets the null check smart-cast it for the Text below.
            val error = errorState.value
            if (error != null) {
                Spacer(Modifier.height(16.dp))
                Text(
                    text = error,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        Spacer(Modifier.height(24.dp))
        Text(
            text = "Find the token in ~/.hermes/.env (IRIS_TOKEN) or run\nhermes gateway setup on the gateway host.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // TLS confirmation — modal alert. Confirming pins the fingerprint via
    // controller.confirmTlsFingerprint and retries doConnect() with the
    // current form values.
    if (fingerprintState.value != null) {
        // Dismissing by tapping outside or going back behaves like Cancel: the fingerprint is
        // dropped without being pinned and no error is shown.
        AlertDialog(
            onDismissRequest = { fingerprintState.value = null },
            confirmButton = {
                Button(onClick = {
                    val fp = fingerprintState.value!!
                    fingerprintState.value = null
                    controller.confirmTlsFingerprint(fp)
                    doConnect()
                }) { Text("Confirm & Connect") }
            },
            dismissButton = {
                TextButton(onClick = { fingerprintState.value = null }) { Text("Cancel") }
            },
            title = { Text("Untrusted certificate") },
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "The gateway presents a certificate this device doesn't trust. Verify the fingerprint on the gateway host, then confirm to pin it.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(12.dp))
                    // The monospace font keeps each character of the fingerprint at a fixed width,
                    // which makes a side-by-side comparison with the gateway host easier.
                    Text(
                        text = fingerprintState.value!!,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            },
        )
    }
}
