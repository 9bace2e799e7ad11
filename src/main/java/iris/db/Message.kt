package iris.db

/**
 * A full message row (payload is the serialized MessageItem).
 */
public data class Message(
  public val lane: String,
  public val id: String,
  public val ts: Long,
  public val payload: String,
)
