package iris.ui.screens

/**
 * Every item gets the same null content type, whatever the input.
 */
private val NullContentType: (Any?) -> Any? = { null }
