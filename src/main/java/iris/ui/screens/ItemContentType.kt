/*
 * Turns a per-item content-type function into a lookup by index over items.
 */
package iris.ui.screens

internal class ItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or get throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
