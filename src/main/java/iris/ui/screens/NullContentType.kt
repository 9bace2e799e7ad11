/*
 * A content-type function that ignores its argument and always returns null.
 */
package iris.ui.screens

internal val NullContentType: (Any?) -> Any? = { null }
