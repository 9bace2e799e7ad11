package iris.ui.screens

/** Maps an item index to the content type of the item at that position. */
class ChannelRailContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An out-of-range i throws from items[i] before contentType is called.
     */
    override fun invoke(i: Int): Any? =
        contentType(items[i])
}
