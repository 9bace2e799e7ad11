/*
 * Maps a list index to contentType of that item; an index outside the list throws.
 */
package iris.ui.screens

class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
