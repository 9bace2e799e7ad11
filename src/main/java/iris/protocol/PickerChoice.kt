/*
 * Defines a serializable picker option.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing label falls back to value, and is_current defaults to false.
 */
@Serializable
data class PickerChoice(
    val value: String,
    val label: String = value,
    @SerialName("is_current") val isCurrent: Boolean = false,
)
