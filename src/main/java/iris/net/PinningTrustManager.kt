package iris.net

import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

/**
 * Accepts a server chain that passes the default trust check or whose first certificate matches
 * the pinned fingerprint.
 */
class PinningTrustManager(
    // Read on every handshake, so a fingerprint set after this manager was
    // constructed is honored without rebuilding the client.
    private val pinnedFingerprint: () -> String,
) : X509TrustManager {
    private val delegate: X509TrustManager = defaultTrustManager()

    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) =
        delegate.checkClientTrusted(chain, authType)

    override fun getAcceptedIssuers(): Array<X509Certificate> = delegate.acceptedIssuers

    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        try {
            delegate.checkServerTrusted(chain, authType)
        } catch (_: CertificateException) {
            // Fall back to the pinned fingerprint when the default trust check fails.
            val fp = certFingerprint(chain.first())
            // A blank pin never matches, so an untrusted chain always fails and carries its
            // fingerprint in the exception.
            if (pinnedFingerprint().isBlank() || fp != pinnedFingerprint()) {
                throw TlsFingerprintRequired(fp)
            }
        }
    }
}
