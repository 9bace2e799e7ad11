package iris.data

/**
 * Persistent app settings and pairing credentials.
 */
interface SecureStore {
    /**
     * savePairing takes both a token and a server URL, so set pairing through it rather than
     * assigning this and serverUrl one at a time.
     */
    var token: String
    var deviceToken: String
    /**
     * Read-only through this interface, as is deviceName, so callers cannot change either.
     */
    val deviceId: String
    val deviceName: String
    var serverUrl: String
    var syncCursor: Long
    var pinnedCertFingerprint: String
    var threadsEnabled: Boolean
    var streamingEnabled: Boolean
    /** Smoothness of streamed text rendering. */
    var streamSmoothness: Float
    var fcmToken: String
    // Custom bubble colors.
    var userBubbleColor: Int
    var agentBubbleColor: Int
    /** Chat background mode. */
    var backgroundMode: String
    /** Chat background color. */
    var backgroundColor: Int
    /** Path of the chosen background image. */
    var backgroundImagePath: String
    /** Body font scale. */
    var fontSizeScale: Float
    /** Push backend to use. */
    var pushBackend: String
    /** Whether the runtime-detail footer is shown. */
    var runtimeFooterEnabled: Boolean
    /** Runtime-detail fields shown in the footer. */
    var runtimeFooterFields: String
    /** Tool detail display setting. */
    var toolDetail: String
    /** Whether reasoning collapses automatically. */
    var reasoningAutoCollapse: Boolean
    /** ntfy server URL. */
    var ntfyServer: String
    /** ntfy topic. */
    var ntfyTopic: String

    /** Store the pairing credentials and server address. */
    fun savePairing(url: String, token: String)

    /** Clear the store. */
    fun clear()
}
