package iris

import android.app.Application
import iris.platform.AndroidEnv

/** Hands the application context to the platform code ([AndroidEnv]) before anything else runs. */
class IrisApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidEnv.context = this
    }
}
