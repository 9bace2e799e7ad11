package iris.platform

import android.content.Context

/** Process-wide holder of the application context, set by the Application at start. */
object AndroidEnv {
    lateinit var context: Context
}
