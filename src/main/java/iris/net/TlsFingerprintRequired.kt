package iris.net

import java.security.cert.CertificateException

/**
 * Thrown when the gateway's TLS certificate is not trusted. Carries the
 * certificate's [fingerprint] so it can be offered to the user for pinning.
 */
class TlsFingerprintRequired(
    val fingerprint: String,
) : CertificateException("gateway certificate not trusted (fingerprint $fingerprint)")
