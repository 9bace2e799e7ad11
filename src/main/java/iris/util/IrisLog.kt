package iris.util

/**
 * Thin log wrapper that prints messages to stdout with an "Iris" tag.
 */
object IrisLog {
    private const val TAG = "Iris"

    /**
     * d, w and e print the same format, so the level is not recorded.
     */
    fun d(msg: String) = println("$TAG: $msg")

    fun w(msg: String) = println("$TAG: $msg")

    fun e(msg: String) = println("$TAG: $msg")
}
