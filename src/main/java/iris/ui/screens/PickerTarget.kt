/*
 * Lists the three targets a picker can be opened for.
 */
package iris.ui.screens

enum class PickerTarget { UserBubble, AgentBubble, Background }
