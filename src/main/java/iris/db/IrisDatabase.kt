/*
 * Exposes cache queries plus transactions, and its companion forwards Schema and invoke(driver) to
 * iris.db.shared extensions, so callers write IrisDatabase(driver) to get an instance.
 */
package iris.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import iris.db.shared.getSchema
import iris.db.shared.newInstance

public interface IrisDatabase : Transacter {
  public val cacheQueries: CacheQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = IrisDatabase::class.getSchema()

    public operator fun invoke(driver: SqlDriver): IrisDatabase = IrisDatabase::class.newInstance(driver)
  }
}
