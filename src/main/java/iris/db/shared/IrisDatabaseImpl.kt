/*
 * Builds the database implementation over an SqlDriver and defines its schema at version 2. create
 * makes all four tables for a new database, while migrate brings an older one up by splitting the
 * version range at each AfterVersion callback and running migrateInternal for the span before each
 * callback. The two extension functions are how IrisDatabase's companion reaches this internal
 * class and its Schema object.
 */
package iris.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import iris.db.CacheQueries
import iris.db.IrisDatabase
import kotlin.reflect.KClass

public fun KClass<IrisDatabase>.getSchema(): SqlSchema<QueryResult.Value<Unit>> = IrisDatabaseImpl.Schema

public fun KClass<IrisDatabase>.newInstance(driver: SqlDriver): IrisDatabase =
    IrisDatabaseImpl(driver)

internal class IrisDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), IrisDatabase {
  // Built once per database object from the same driver passed to the constructor.
  public override val cacheQueries: CacheQueries = CacheQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Must match the highest step migrateInternal handles; raising it without a new branch there
    // leaves upgraded databases short of what create builds.
    public override val version: Long
      get() = 2

    // Uses plain CREATE TABLE without IF NOT EXISTS, so running it where these tables already
    // exist makes the driver throw.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE message (
          |    lane TEXT NOT NULL, -- lane key: chatId or chatId::threadId
          |    id TEXT NOT NULL, -- message id (server id, or local<rand>/sys<rand> for optimistic)
          |    ts INTEGER NOT NULL, -- epoch millis (0 for optimistic, not yet echoed)
          |    payload TEXT NOT NULL, -- serialized MessageItem
          |    PRIMARY KEY (lane, id)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE tool (
          |    lane TEXT NOT NULL, -- lane key: chatId or chatId::threadId
          |    id TEXT NOT NULL, -- local tool card id (tool<rand>)
          |    seq INTEGER NOT NULL, -- card order within the lane (lane position)
          |    payload TEXT NOT NULL, -- serialized ToolItem (carries its anchor_id)
          |    PRIMARY KEY (lane, id)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE channel (
          |    chat_id TEXT NOT NULL PRIMARY KEY,
          |    payload TEXT NOT NULL -- serialized ChannelInfo
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE meta (
          |    key TEXT NOT NULL PRIMARY KEY,
          |    value TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // Only a range that crosses version 1 adds tool: old 1 to new 2 creates it, while old 2 to
      // new 2 does nothing.
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null, """
            |CREATE TABLE tool (
            |    lane TEXT NOT NULL,
            |    id TEXT NOT NULL,
            |    seq INTEGER NOT NULL,
            |    payload TEXT NOT NULL,
            |    PRIMARY KEY (lane, id)
            |)
            """.trimMargin(), 0)
      }
      return QueryResult.Unit
    }

    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      var lastVersion = oldVersion
      // Only callbacks inside [oldVersion, newVersion) run, in version order.
      for (callback in callbacks
          .filter { oldVersion <= it.afterVersion && it.afterVersion < newVersion }
          .sortedBy { it.afterVersion }) {
        // Example: old 1, new 2, one callback at afterVersion 1: tool is created here, the
        // callback runs on that schema, and lastVersion becomes 2.
        migrateInternal(driver, lastVersion, callback.afterVersion + 1)
        callback.block(driver)
        lastVersion = callback.afterVersion + 1
      }
      // With no callbacks in range, lastVersion is still oldVersion and this one call does the
      // whole upgrade.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }
  }
}
