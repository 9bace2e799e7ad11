package iris.db

/**
 * A full tool-card row (payload is the serialized ToolItem).
 */
public data class Tool(
  public val lane: String,
  public val id: String,
  public val seq: Long,
  public val payload: String,
)
