/*
 * Holds a picker prompt: its id, a title and the choices offered, which may be none.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PickerChoicePayload(
    @SerialName("picker_id") val pickerId: String,
    val title: String,
    val choices: List<PickerChoice> = emptyList(),
)
