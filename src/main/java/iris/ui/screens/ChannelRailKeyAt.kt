package iris.ui.screens

/** Maps an item index to the key of the item at that position. */
class ChannelRailKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * i must lie within items' bounds, or items[i] throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any? =
        key(items[i])
}
