package iris.platform

/** Result of picking a file. */
data class PickedFile(
    val path: String,
    val name: String,
    val mime: String,
    val size: Long,
)
