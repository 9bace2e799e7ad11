/*
 * Implements SecureStore on Android by keeping pairing credentials, push settings and display
 * preferences in an encrypted SharedPreferences file. On construction it first moves leftover
 * credentials from an older plaintext prefs file into the encrypted file, then deletes them from
 * the plaintext file. Each property reads the encrypted prefs with a fallback default and writes
 * through apply(), so the new value is visible to the next read right away and reaches disk later.
 * clear() removes credentials, push settings and sync state but keeps the display preferences.
 */
package iris.platform

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import iris.data.SecureStore
import iris.ui.theme.Backdrop
import iris.ui.theme.UserTheme
import iris.util.STREAM_SMOOTHNESS_DEFAULT
import java.util.UUID

class AndroidSecureStore(context: Context) : SecureStore {

    /**
     * Only the application context is kept, so the store never holds on to the activity or service
     * that created it.
     */
    private val appContext: Context = context.applicationContext

    // Plaintext prefs from older installs. Any credentials still stored there
    // are moved into the encrypted prefs by migratePlainValues below.
    private val plainPrefs: SharedPreferences =
        appContext.getSharedPreferences(PLAIN_PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Key names are encrypted with AES256-SIV, which gives the same output for the same name, so
     * lookups by name still work. Values use AES256-GCM, all under a master key built with the
     * AES256_GCM scheme.
     */
    private val prefs: SharedPreferences =
        EncryptedSharedPreferences.create(
            appContext,
            SECURE_PREFS_NAME,
            MasterKey.Builder(appContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )

    /**
     * Property initializers and init blocks run in declaration order, so plainPrefs and prefs
     * already exist when the migration starts.
     */
    init {
        migratePlainValues()
    }

    /**
     * The four credential setters (this one, token, deviceToken and pinnedCertFingerprint) trim
     * surrounding whitespace, so a pasted value with a trailing newline is saved without it. The
     * push and display setters further down store values exactly as given. Getters return ""
     * instead of null when nothing is stored.
     */
    override var serverUrl: String
        get() = prefs.getString(KEY_URL, "") ?: ""
        set(value) = prefs.edit().putString(KEY_URL, value.trim()).apply()

    override var token: String
        get() = prefs.getString(KEY_TOKEN, "") ?: ""
        set(value) = prefs.edit().putString(KEY_TOKEN, value.trim()).apply()

    override var deviceToken: String
        get() = prefs.getString(KEY_DEVICE_TOKEN, "") ?: ""
        set(value) = prefs.edit().putString(KEY_DEVICE_TOKEN, value.trim()).apply()

    override var pinnedCertFingerprint: String
        get() = prefs.getString(KEY_PINNED_CERT, "") ?: ""
        set(value) = prefs.edit().putString(KEY_PINNED_CERT, value.trim()).apply()

    /**
     * Created lazily on first read. When the stored id is missing or blank, a new one is generated
     * and saved, and later reads return it. Because clear() removes this key, the next read after
     * clear() produces a new id.
     */
    override val deviceId: String
        get() = prefs.getString(KEY_DEVICE_ID, null)?.takeIf { it.isNotBlank() } ?: run {
            // A UUID string has 36 characters including 4 dashes. Removing the dashes leaves 32
            // hex digits and take(16) keeps the first 16, so each id is "dev_" plus 16 characters,
            // 20 in all.
            val id = "dev_" + UUID.randomUUID().toString().replace("-", "").take(16)
            prefs.edit().putString(KEY_DEVICE_ID, id).apply()
            id
        }

    /**
     * Built from Build on every read and never stored. trim() drops the edge space when the
     * manufacturer or model string is empty.
     */
    override val deviceName: String
        get() = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    /**
     * The three writes are separate apply() calls rather than one edit, and url and token go
     * through the trimming setters.
     */
    override fun savePairing(url: String, token: String) {
        serverUrl = url
        this.token = token
        // Re-pairing clears the stored device token.
        deviceToken = ""
    }

    /**
     * Defaults to 0 when never set, and the migration also treats 0 as meaning there is no cursor.
     */
    override var syncCursor: Long
        get() = prefs.getLong(KEY_SYNC_CURSOR, 0L)
        set(value) = prefs.edit().putLong(KEY_SYNC_CURSOR, value).apply()

    override var fcmToken: String
        get() = prefs.getString(KEY_FCM_TOKEN, "") ?: ""
        set(value) = prefs.edit().putString(KEY_FCM_TOKEN, value).apply()

    override var ntfyTopic: String
        get() = prefs.getString(KEY_NTFY_TOPIC, "") ?: ""
        set(value) = prefs.edit().putString(KEY_NTFY_TOPIC, value).apply()

    override var ntfyServer: String
        get() = prefs.getString(KEY_NTFY_SERVER, "") ?: ""
        set(value) = prefs.edit().putString(KEY_NTFY_SERVER, value).apply()

    override var pushBackend: String
        get() = prefs.getString(KEY_PUSH_BACKEND, "") ?: ""
        set(value) = prefs.edit().putString(KEY_PUSH_BACKEND, value).apply()

    override var threadsEnabled: Boolean
        get() = prefs.getBoolean(KEY_THREADS_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_THREADS_ENABLED, value).apply()

    /**
     * Falls back to "truncated" both when the key is missing and when a blank string was stored,
     * so saving "" resets it to the default.
     */
    override var toolDetail: String
        get() = prefs.getString(KEY_TOOL_DETAIL, "truncated").orEmpty().ifBlank { "truncated" }
        set(value) = prefs.edit().putString(KEY_TOOL_DETAIL, value).apply()

    override var streamingEnabled: Boolean
        get() = prefs.getBoolean(KEY_STREAMING_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_STREAMING_ENABLED, value).apply()

    override var streamSmoothness: Float
        get() = prefs.getFloat(KEY_STREAM_SMOOTHNESS, STREAM_SMOOTHNESS_DEFAULT)
        set(value) = prefs.edit().putFloat(KEY_STREAM_SMOOTHNESS, value).apply()

    override var reasoningAutoCollapse: Boolean
        get() = prefs.getBoolean(KEY_REASONING_AUTO_COLLAPSE, true)
        set(value) = prefs.edit().putBoolean(KEY_REASONING_AUTO_COLLAPSE, value).apply()

    override var userBubbleColor: Int
        get() = prefs.getInt(KEY_USER_BUBBLE_COLOR, UserTheme.DEFAULT_USER_BUBBLE)
        set(value) = prefs.edit().putInt(KEY_USER_BUBBLE_COLOR, value).apply()
    override var agentBubbleColor: Int
        get() = prefs.getInt(KEY_AGENT_BUBBLE_COLOR, UserTheme.DEFAULT_AGENT_BUBBLE)
        set(value) = prefs.edit().putInt(KEY_AGENT_BUBBLE_COLOR, value).apply()
    /**
     * Falls back to the lowercased literal, "image", when the key is missing or blank, the same
     * way toolDetail does.
     */
    override var backgroundMode: String
        get() = prefs.getString(KEY_BACKGROUND_MODE, "Image".lowercase()).orEmpty().ifBlank { "Image".lowercase() }
        set(value) = prefs.edit().putString(KEY_BACKGROUND_MODE, value).apply()
    override var backgroundColor: Int
        get() = prefs.getInt(KEY_BACKGROUND_COLOR, UserTheme.DEFAULT_BACKGROUND)
        set(value) = prefs.edit().putInt(KEY_BACKGROUND_COLOR, value).apply()
    /**
     * Both a missing and a blank stored path read as Backdrop.DEFAULT.path.
     */
    override var backgroundImagePath: String
        get() = prefs.getString(KEY_BACKGROUND_IMAGE_PATH, Backdrop.DEFAULT.path).orEmpty().ifBlank { Backdrop.DEFAULT.path }
        set(value) = prefs.edit().putString(KEY_BACKGROUND_IMAGE_PATH, value).apply()

    /**
     * 1.0f is returned when no scale was ever saved.
     */
    override var fontSizeScale: Float
        get() = prefs.getFloat(KEY_FONT_SIZE_SCALE, 1.0f)
        set(value) = prefs.edit().putFloat(KEY_FONT_SIZE_SCALE, value).apply()

    override var runtimeFooterEnabled: Boolean
        get() = prefs.getBoolean(KEY_RUNTIME_FOOTER_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_RUNTIME_FOOTER_ENABLED, value).apply()
    override var runtimeFooterFields: String
        get() = prefs.getString(KEY_RUNTIME_FOOTER_FIELDS, "") ?: ""
        set(value) = prefs.edit().putString(KEY_RUNTIME_FOOTER_FIELDS, value).apply()

    /**
     * Clears pairing and push state in one edit. Threads, streaming, tool detail, theme colours,
     * background, font scale and footer settings are kept.
     */
    override fun clear() {
        prefs.edit()
            .remove(KEY_URL)
            .remove(KEY_TOKEN)
            .remove(KEY_DEVICE_TOKEN)
            .remove(KEY_DEVICE_ID)
            .remove(KEY_SYNC_CURSOR)
            .remove(KEY_FCM_TOKEN)
            .remove(KEY_NTFY_TOPIC)
            .remove(KEY_NTFY_SERVER)
            .remove(KEY_PUSH_BACKEND)
            .remove(KEY_PINNED_CERT)
            .apply()
    }

    /**
     * Copies credentials still left in the plain prefs into the encrypted
     * prefs (without overwriting values already there) and removes them from
     * the plain file.
     */
    private fun migratePlainValues() {
        // A single editor collects every copied value, so they are written together by one
        // apply().
        val edit = prefs.edit()
        var dirty = false
        // A key is copied only when the plain file has it and the encrypted file does not, so a
        // value already saved encrypted takes precedence over the plaintext one. A null from
        // getString means the key is absent and is skipped.
        for (key in listOf(KEY_URL, KEY_TOKEN, KEY_DEVICE_ID, KEY_FCM_TOKEN, KEY_NTFY_TOPIC, KEY_NTFY_SERVER)) {
            val value = plainPrefs.getString(key, null) ?: continue
            if (!prefs.contains(key)) {
                edit.putString(key, value)
                dirty = true
            }
        }
        // The cursor is a Long, so it is read separately. A value of 0 is treated as absent, which
        // matches the getter's default, so skipping it changes no later read.
        val cursor = plainPrefs.getLong(KEY_SYNC_CURSOR, 0L)
        if (cursor != 0L && !prefs.contains(KEY_SYNC_CURSOR)) {
            edit.putLong(KEY_SYNC_CURSOR, cursor)
            dirty = true
        }
        // apply() is called only when something was added.
        if (dirty) edit.apply()

        // These plaintext entries are removed on every construction, whether or not they were
        // copied. For a key the encrypted file already held, the plaintext value is simply
        // dropped.
        plainPrefs.edit()
            .remove(KEY_URL)
            .remove(KEY_TOKEN)
            .remove(KEY_DEVICE_ID)
            .remove(KEY_SYNC_CURSOR)
            .remove(KEY_FCM_TOKEN)
            .remove(KEY_NTFY_TOPIC)
            .remove(KEY_NTFY_SERVER)
            .apply()
    }

    /**
     * The plain and encrypted files have different names but use the same key strings, which is
     * what lets the migration copy each value under its own key.
     */
    private companion object {
        const val PLAIN_PREFS_NAME = "iris"
        const val SECURE_PREFS_NAME = "iris_secure"
        const val KEY_URL = "server_url"
        const val KEY_TOKEN = "token"
        const val KEY_DEVICE_TOKEN = "device_token"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_SYNC_CURSOR = "sync_cursor"
        const val KEY_FCM_TOKEN = "fcm_token"
        const val KEY_NTFY_TOPIC = "ntfy_topic"
        const val KEY_NTFY_SERVER = "ntfy_server"
        const val KEY_PUSH_BACKEND = "push_backend"
        const val KEY_THREADS_ENABLED = "threads_enabled"
        const val KEY_TOOL_DETAIL = "tool_detail"
        const val KEY_STREAMING_ENABLED = "streaming_enabled"
        const val KEY_STREAM_SMOOTHNESS = "stream_smoothness"
        const val KEY_REASONING_AUTO_COLLAPSE = "reasoning_auto_collapse"
        const val KEY_USER_BUBBLE_COLOR = "user_bubble_color"
        const val KEY_AGENT_BUBBLE_COLOR = "agent_bubble_color"
        const val KEY_BACKGROUND_MODE = "background_mode"
        const val KEY_BACKGROUND_COLOR = "background_color"
        const val KEY_BACKGROUND_IMAGE_PATH = "background_image_path"
        const val KEY_FONT_SIZE_SCALE = "font_size_scale"
        const val KEY_RUNTIME_FOOTER_ENABLED = "runtime_footer_enabled"
        const val KEY_RUNTIME_FOOTER_FIELDS = "runtime_footer_fields"
        const val KEY_PINNED_CERT = "pinned_cert_fingerprint"
    }
}
