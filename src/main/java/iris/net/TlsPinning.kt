package iris.net

import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/** SHA-256 fingerprint of the certificate's DER encoding, colon-separated upper-hex octets. */
fun certFingerprint(cert: X509Certificate): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(cert.encoded)
    // Each digest byte formats as two hex digits, giving 32 octets such as "AB:01:...".
    return digest.joinToString(":") { String.format("%02X", it) }
}

/** The platform's default X509 trust manager. */
fun defaultTrustManager(): X509TrustManager {
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    // A null KeyStore loads the platform's default CA certificates.
    factory.init(null as KeyStore?)
    return factory.trustManagers.firstOrNull { it is X509TrustManager } as? X509TrustManager
        ?: error("no X509TrustManager in the default trust store")
}

/** An SSLSocketFactory whose trust decisions are made by [tm]. */
fun pinningSslSocketFactory(tm: X509TrustManager): SSLSocketFactory {
    val context = SSLContext.getInstance("TLS")
    // Null key managers mean no client certificate is offered; all server trust goes through tm.
    context.init(null, arrayOf<TrustManager>(tm), SecureRandom())
    return context.socketFactory
}

/**
 * Walk a failure's cause chain (at most 10 levels) for a [TlsFingerprintRequired].
 * Returns it, or null.
 */
fun tlsFingerprintRequired(e: Throwable): TlsFingerprintRequired? {
    var cur: Throwable? = e
    var hops = 0
    // Examines at most 10 throwables, starting with e, so a cyclic cause chain still ends.
    while (cur != null && hops++ < 10) {
        if (cur is TlsFingerprintRequired) return cur
        cur = cur.cause
    }
    return null
}
