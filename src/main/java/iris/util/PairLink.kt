/*
 * Turns a pairing link into a base URL and token. `parse` splits the raw string at the first '?',
 * checks the scheme and path without regard to case, then reads `host`, `token`, `port` and
 * `secure` from the map built by `parseQuery`. Only `host` and `token` are percent-decoded and
 * trimmed, and both must be non-empty.
 */
package iris.util

import java.util.LinkedHashMap

/** Parsed `iris://pair?host=&port=&secure=&token=` pairing link. */
data class PairLink(
    /** Base URL with scheme — `http://host:port` or `https://host:port`. */
    val url: String,
    val token: String,
) {
    companion object {
        /**
         * Parse an `iris://pair?...` link. Returns null when the string isn't
         * a valid pairing link (so callers can show their own format error).
         */
        fun parse(raw: String): PairLink? {
            // With no '?' the query is empty, so `host` and `token` are missing and the link is
            // rejected.
            val q = raw.indexOf('?')
            val head = if (q >= 0) raw.substring(0, q) else raw
            val query = if (q >= 0) raw.substring(q + 1) else ""

            val sep = head.indexOf("://")
            // A value of 0 or -1 means the scheme is empty or "://" is absent.
            if (sep <= 0) return null
            val scheme = head.substring(0, sep)
            val rest = head.substring(sep + 3)
            if (scheme.lowercase() != "iris") return null
            if (rest.lowercase() != "pair") return null

            val params = parseQuery(query)
            val host = params["host"]?.percentDecode()?.trim().orEmpty()
            val token = params["token"]?.percentDecode()?.trim().orEmpty()
            if (host.isEmpty() || token.isEmpty()) return null

            val portParam = params["port"]
            // A missing or empty port falls back to 8791, but a non-numeric port rejects the whole
            // link.
            val port = if (portParam.isNullOrEmpty()) DEFAULT_PORT else portParam.toIntOrNull() ?: return null
            if (port !in 1..65535) return null
            val secure = params["secure"]?.toIntOrNull() ?: 0
            val httpScheme = if (secure == 1) "https" else "http"

            return PairLink(url = "$httpScheme://$host:$port", token = token)
        }

        const val DEFAULT_PORT = 8791

        private fun parseQuery(query: String): Map<String, String> {
            if (query.isEmpty()) return emptyMap()
            val out = LinkedHashMap<String, String>()
            for (pair in query.split('&')) {
                if (pair.isEmpty()) continue
                val eq = pair.indexOf('=')
                // A key without '=' maps to "". A repeated key keeps its last value.
                if (eq < 0) { out[pair] = ""; continue }
                out[pair.substring(0, eq)] = pair.substring(eq + 1)
            }
            return out
        }

        /** Minimal percent-decoder (handles %XX + leaves everything else as-is). */
        private fun String.percentDecode(): String {
            val sb = StringBuilder(length)
            var i = 0
            while (i < length) {
                val c = this[i]
                if (c == '%' && i + 2 < length) {
                    // The two hex digits become the char code, so "%41" gives 'A'. Otherwise the
                    // '%' is copied as it is.
                    val hex = this.substring(i + 1, i + 3).toIntOrNull(16)
                    if (hex != null) { sb.append(hex.toChar()); i += 3; continue }
                }
                sb.append(c)
                i += 1
            }
            return sb.toString()
        }
    }
}
