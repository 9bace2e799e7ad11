package iris.net

import iris.protocol.IrisJson
import iris.util.IrisLog
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * On-demand "is there a newer Iris release?" check against the Gitea release feed.
 * A failure (no network, non-200, parse error) just returns null.
 */
object ReleaseCheck {

    const val LATEST_RELEASE_URL =
        "https://git.example/api/v1/repos/example-org/example-app/releases/latest"

    /** The feed [latestVersion] reads; [LATEST_RELEASE_URL] unless pointed at another feed. */
    @Volatile
    var latestReleaseUrl: String = LATEST_RELEASE_URL

    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /** The latest release's `tag_name` with a leading `v` stripped (e.g. "0.6.2"), or null. */
    suspend fun latestVersion(): String? = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(latestReleaseUrl)
            .get()
            .build()
        try {
            // use closes the response on every path, including the early null returns inside it.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    IrisLog.d("ReleaseCheck: HTTP ${response.code}")
                    return@withContext null
                }
                val body = response.body?.string() ?: return@withContext null
                val root = IrisJson.instance.parseToJsonElement(body).jsonObject
                val tag = root["tag_name"]?.jsonPrimitive?.content ?: return@withContext null
                // A leading "v" is dropped, so "v0.6.2" becomes "0.6.2"; a tag that is empty or
                // blank after stripping yields null.
                tag.removePrefix("v").takeIf { it.isNotBlank() }
            }
        } catch (e: Exception) {
            IrisLog.d("ReleaseCheck: ${e.message}")
            null
        }
    }

    /** True when [latest] is a strictly higher semver than [running] (numeric, dot-separated). */
    fun isNewer(latest: String, running: String): Boolean {
        fun parts(s: String): List<Int> =
            s.split('.').mapNotNull { it.takeWhile(Char::isDigit).toIntOrNull() }
        val l = parts(latest)
        val c = parts(running)
        // If either version has no numeric part, the result is false, so no update is reported.
        if (l.isEmpty() || c.isEmpty()) return false
        // A missing trailing part counts as 0, so "1.2" vs "1.2.0" is not newer, while "0.6.10" vs
        // "0.6.9" is newer.
        val size = maxOf(l.size, c.size)
        for (i in 0 until size) {
            val lv = l.getOrElse(i) { 0 }
            val cv = c.getOrElse(i) { 0 }
            if (lv != cv) return lv > cv
        }
        return false
    }
}
