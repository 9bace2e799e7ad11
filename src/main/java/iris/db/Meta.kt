/*
 * Holds one key and its string value, matching a meta table row.
 */
package iris.db

public data class Meta(
  public val key: String,
  public val value_: String,
)
