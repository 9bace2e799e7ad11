/*
 * Describes a backdrop image and maps it to and from a string path made of the prefix plus its id;
 * the companion holds the fixed entries and resolves stored paths back to them.
 */
package iris.ui.theme

data class Backdrop(val id: String, val name: String) {
    val path: String get() = "$PATH_PREFIX$id"

    companion object {
        const val PATH_PREFIX = "backdrop://"

        val DEFAULT = Backdrop(
            id = "pexels-alexmoran-12368637",
            name = "Alex Moran",
        )

        val ALL: List<Backdrop> = listOf(
            DEFAULT,
            Backdrop(id = "pexels-jordanpike-12049700", name = "Jordan Pike"),
            Backdrop(id = "pexels-caseyreed-27940302", name = "Casey Reed"),
            Backdrop(id = "pexels-riley-quinn-644774196-32490483", name = "Riley Quinn"),
            Backdrop(id = "pexels-taylor23-8060218", name = "Taylor"),
            Backdrop(id = "pexels-sam-29390703", name = "Sam"),
        )

        fun isBackdropPath(path: String?): Boolean =
            !path.isNullOrBlank() && path.startsWith(PATH_PREFIX)

        /**
         * Returns null for null, blank or unprefixed paths, and for prefixed paths whose id
         * matches no entry in ALL.
         */
        fun fromPath(path: String?): Backdrop? {
            if (!isBackdropPath(path)) return null
            return ALL.firstOrNull { it.path == path }
        }
    }
}
