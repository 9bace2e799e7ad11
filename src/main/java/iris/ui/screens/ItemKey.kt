/*
 * Turns a per-item key function into a lookup by index over items, so each key comes from the item
 * at that index.
 */
package iris.ui.screens

internal class ItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
