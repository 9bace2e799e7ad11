package iris.db.shared

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import iris.db.IrisDatabase
import kotlin.reflect.KClass

/**
 * Every call returns the same Schema object; newInstance builds a new database per driver.
 */
public fun KClass<IrisDatabase>.getSchema(): SqlSchema<QueryResult.Value<Unit>> = IrisDatabaseImpl.Schema

public fun KClass<IrisDatabase>.newInstance(driver: SqlDriver): IrisDatabase =
    IrisDatabaseImpl(driver)
