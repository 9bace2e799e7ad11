package iris.db

/**
 * A cached channel row (payload is the serialized ChannelInfo).
 */
public data class Channel(
  public val chat_id: String,
  public val payload: String,
)
