/*
 * Supplies the app's private files path and a SQLDelight driver for the cache database, both
 * through AndroidEnv.context.
 */
package iris.platform

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import iris.db.IrisDatabase

/** The app's private files directory. */
fun appDataDir(): String = AndroidEnv.context.filesDir.absolutePath
/**
 * Opens iris_cache.db, and IrisDatabase.Schema creates the tables when the file is new.
 */
fun createCacheDriver(): SqlDriver =
    AndroidSqliteDriver(IrisDatabase.Schema, AndroidEnv.context, "iris_cache.db")
