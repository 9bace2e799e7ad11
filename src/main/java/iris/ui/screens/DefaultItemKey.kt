/*
 * A function object that returns null for whatever argument it receives.
 */
package iris.ui.screens

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null
}
