/*
 * A reply is either server text or one of two fixed outcomes.
 */
package ai.ralvolia.feature.talk

sealed interface TalkReply {
    data class Server(val text: String) : TalkReply
    data object ActionsUnsupported : TalkReply
    data object NoItem : TalkReply
}
