/*
 * Lists the four states a message can be in: Pending, Sent, Read, Failed.
 */
package iris.data

enum class MsgStatus { Pending, Sent, Read, Failed }
