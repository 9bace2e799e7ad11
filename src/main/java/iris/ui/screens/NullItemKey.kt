/*
 * A key function that yields null for every item it is given.
 */
package iris.ui.screens

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
