/*
 * Holds the talk screen's whole state as one immutable value, whose defaults describe an idle,
 * signed-in, online screen with nothing typed, drafted or found; primaryLabel derives the main
 * button's label from it.
 */
package ai.ralvolia.feature.talk

import ai.ralvolia.appcore.TalkDraft
import ai.ralvolia.network.models.AskAnswer

data class TalkUiState(
    val sort: TalkSort = TalkSort.Todo,
    val isAuthenticated: Boolean = true,
    val isOnline: Boolean = true,
    val isRecording: Boolean = false,
    val processing: Boolean = false,
    val isTyping: Boolean = false,
    val typedText: String = "",
    val transcript: String? = null,
    val drafts: List<TalkDraft> = emptyList(),
    val reply: TalkReply? = null,
    val answer: AskAnswer? = null,
    val error: TalkError? = null,
    val microphoneBlocked: Boolean = false,
    val finding: Boolean = false,
    val searchText: String = "",
    val findRows: List<TalkFindRow> = emptyList(),
    val editing: TalkEdit? = null,
    val reduceMotion: Boolean = false,
) {
    internal val primaryLabel: TalkPrimaryLabel
        get() = when {
            processing -> TalkPrimaryLabel.Organizing
            drafts.isNotEmpty() -> if (drafts.size == 1) TalkPrimaryLabel.Add else TalkPrimaryLabel.AddAll
            isTyping -> TalkPrimaryLabel.Send
            else -> TalkPrimaryLabel.Done
        }
}
