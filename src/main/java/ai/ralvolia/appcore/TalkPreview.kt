package ai.ralvolia.appcore

import ai.ralvolia.network.models.AskAnswer
import ai.ralvolia.network.models.TodoPriority
import ai.ralvolia.network.models.VoiceCommandItem
import ai.ralvolia.network.models.VoicePreviewResponse

/**
 * The preview Talk renders before anything is saved. Two shapes: the assistant
 * ANSWERED (with optional capture suggestions the user can save), or it
 * captured / declined (message, plus saveable items or a transient pre-write
 * failure).
 */
data class TalkPreview(
    val requestId: String,
    val transcript: String,
    val outcome: Outcome,
) {
    sealed interface Outcome {
        /** Answered the question. [drafts] is empty when nothing was worth keeping. */
        data class Answer(val answer: AskAnswer, val drafts: List<TalkDraft>) : Outcome

        /** Captured saveable content (possibly alongside a message). */
        data class Drafts(val drafts: List<TalkDraft>) : Outcome

        /** A message only — clarification, duplicate, or transient failure. */
        data class Message(val text: String) : Outcome

        /**
         * The preview included capture actions this build does not support (an
         * action kind it can't save, or an item it can't parse). Saving these
         * would silently drop them and report success, so Talk refuses to
         * create a confirmable draft.
         */
        data object ActionsUnsupported : Outcome
    }

    companion object {
        fun from(response: VoicePreviewResponse): TalkPreview {
            val drafts = drafts(response.items)
            val answer = response.answer
            // Branch order matters. An ok response with no items also yields ActionsUnsupported,
            // because an empty draft list takes the unsupported branch.
            val outcome: Outcome =
                when {
                    // An "answer" status with a null answer body does not reach this branch. It
                    // falls through to the next one and becomes a plain Message.
                    response.status == "answer" && answer != null -> Outcome.Answer(answer, drafts)
                    // Any status other than "ok" keeps only the server message, and all parsed
                    // drafts are discarded.
                    response.status != "ok" -> Outcome.Message(response.message)
                    // Retain draft-shaped actions only when EVERY requested action is a
                    // supported kind. An unknown kind or an unparseable item means the
                    // server decided there was saveable content we do not understand;
                    // dropping just it and saving the remainder would both drop data
                    // and report a clean success. Refuse the draft instead.
                    drafts.isEmpty() || drafts.size != response.items.size ->
                        Outcome.ActionsUnsupported
                    else -> Outcome.Drafts(drafts)
                }
            return TalkPreview(response.requestId, response.transcript, outcome)
        }

        /**
         * Items with an unrecognized kind are skipped, not failed. A result shorter than items is
         * how from detects unsupported content. Spark drafts never carry a date, and only Schedule
         * keeps a time.
         */
        internal fun drafts(items: List<VoiceCommandItem>): List<TalkDraft> =
            items.mapNotNull { item ->
                val kind = TalkDraft.Kind.fromServerKind(item.kind) ?: return@mapNotNull null
                // Carry the model's priority forward, clamped to a valid priority.
                TalkDraft(
                    kind = kind,
                    title = item.title,
                    content = item.content,
                    date = if (kind == TalkDraft.Kind.Spark) "" else item.date,
                    time = if (kind == TalkDraft.Kind.Schedule) item.time else "",
                    priority = TodoPriority.clamping(item.priority).rawValue,
                )
            }
    }
}
