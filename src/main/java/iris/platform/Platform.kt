/*
 * Answers false: this Android code never reports a desktop platform.
 */
package iris.platform

internal fun isDesktop(): Boolean = false
