package iris.ui.screens

/** Default per-item lambda that always yields null. */
object ChannelRailNullKey : (Any?) -> Any? {
    /**
     * Ignores its argument; every item, including null, maps to null.
     */
    override fun invoke(item: Any?): Any? = null
}
