/*
 * Reads and writes the local cache tables message, tool, channel and meta through a SqlDriver.
 * Each read is a Query that watches its table name, and each write runs one statement and then
 * notifies that same table name, so a watched read runs again after any upsert or clear on its
 * table. Upserts overwrite rows on a key conflict instead of failing. The three list reads return
 * rows by rowid.
 */
package iris.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import kotlin.Any
import kotlin.Long
import kotlin.String

/**
 * Queries over the cache tables. Rows come back in the order they were saved (rowid order).
 */
public class CacheQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The !! casts assume no column is NULL; a NULL would throw while mapping. The query watches
   * "message", which upsertMessage and clearMessages notify.
   */
  public fun <T : Any> allMessages(mapper: (
    lane: String,
    id: String,
    ts: Long,
    payload: String,
  ) -> T): Query<T> = Query(-1_209_884_731, arrayOf("message"), driver, "Cache.sq", "allMessages", """
  |SELECT message.lane, message.id, message.ts, message.payload
  |FROM message
  |ORDER BY rowid
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!
    )
  }

  public fun allMessages(): Query<Message> = allMessages { lane, id, ts, payload ->
    Message(
      lane,
      id,
      ts,
      payload
    )
  }

  /**
   * Only lane, seq and payload are read; the id that upsertTool stores is not part of the result.
   */
  public fun <T : Any> allTools(mapper: (
    lane: String,
    seq: Long,
    payload: String,
  ) -> T): Query<T> = Query(-1_586_036_114, arrayOf("tool"), driver, "Cache.sq", "allTools", """
  |SELECT tool.lane, tool.seq, tool.payload
  |FROM tool
  |ORDER BY rowid
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!
    )
  }

  public fun allTools(): Query<AllTools> = allTools { lane, seq, payload ->
    AllTools(
      lane,
      seq,
      payload
    )
  }

  public fun <T : Any> allChannels(mapper: (chat_id: String, payload: String) -> T): Query<T> =
      Query(1_012_416_338, arrayOf("channel"), driver, "Cache.sq", "allChannels", """
  |SELECT channel.chat_id, channel.payload
  |FROM channel
  |ORDER BY rowid
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun allChannels(): Query<Channel> = allChannels { chat_id, payload ->
    Channel(
      chat_id,
      payload
    )
  }

  /**
   * Selects the value stored under key; it runs again when metaPut or clearMeta notify "meta".
   */
  public fun metaGet(key: String): Query<String> = MetaGetQuery(key) { cursor ->
    cursor.getString(0)!!
  }

  public fun upsertMessage(
    lane: String,
    id: String,
    ts: Long,
    payload: String,
  ) {
    // On a key conflict SQLite deletes the old row and inserts a new one, so the replaced row gets
    // a new rowid and a re-saved message can move after rows saved later in allMessages.
    driver.execute(-2_001_557_246, """
        |INSERT OR REPLACE INTO message(lane, id, ts, payload)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, lane)
          bindString(1, id)
          bindLong(2, ts)
          bindString(3, payload)
        }
    // Without this notification, observers of allMessages would keep the rows they last read.
    notifyQueries(-2_001_557_246) { emit ->
      emit("message")
    }
  }

  public fun upsertTool(
    lane: String,
    id: String,
    seq: Long,
    payload: String,
  ) {
    // Same overwrite rule as upsertMessage; seq is stored as given, but allTools still orders by
    // rowid.
    driver.execute(1_437_790_512, """
        |INSERT OR REPLACE INTO tool(lane, id, seq, payload)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, lane)
          bindString(1, id)
          bindLong(2, seq)
          bindString(3, payload)
        }
    notifyQueries(1_437_790_512) { emit ->
      emit("tool")
    }
  }

  public fun upsertChannel(chat_id: String, payload: String) {
    driver.execute(-395_207_867, """
        |INSERT OR REPLACE INTO channel(chat_id, payload)
        |VALUES (?, ?)
        """.trimMargin(), 2) {
          bindString(0, chat_id)
          bindString(1, payload)
        }
    notifyQueries(-395_207_867) { emit ->
      emit("channel")
    }
  }

  public fun metaPut(key: String, value_: String) {
    driver.execute(-1_750_117_209, """
        |INSERT OR REPLACE INTO meta(key, value)
        |VALUES (?, ?)
        """.trimMargin(), 2) {
          bindString(0, key)
          bindString(1, value_)
        }
    notifyQueries(-1_750_117_209) { emit ->
      emit("meta")
    }
  }

  /**
   * Deletes every row, with no condition; the notify then makes watching queries re-read an empty
   * table.
   */
  public fun clearMessages() {
    driver.execute(1_780_284_660, """DELETE FROM message""", 0)
    notifyQueries(1_780_284_660) { emit ->
      emit("message")
    }
  }

  public fun clearTools() {
    driver.execute(-1_066_521_153, """DELETE FROM tool""", 0)
    notifyQueries(-1_066_521_153) { emit ->
      emit("tool")
    }
  }

  public fun clearChannels() {
    driver.execute(-263_815_398, """DELETE FROM channel""", 0)
    notifyQueries(-263_815_398) { emit ->
      emit("channel")
    }
  }

  public fun clearMeta() {
    driver.execute(1_779_813_297, """DELETE FROM meta""", 0)
    notifyQueries(1_779_813_297) { emit ->
      emit("meta")
    }
  }

  /**
   * This read needs a bound key, so it registers its own listener on "meta" and binds key as the
   * only parameter each time it executes.
   */
  private inner class MetaGetQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("meta", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("meta", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_116_925_964, """
    |SELECT meta.value
    |FROM meta
    |WHERE key = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, key)
    }

    override fun toString(): String = "Cache.sq:metaGet"
  }
}
