/*
 * Outcome of converting drafts: every confirm item on success, or the first validation error
 * otherwise.
 */
package ai.ralvolia.appcore

import ai.ralvolia.network.models.VoiceConfirmItem

public sealed interface TalkConfirmItems {
    public data class Success(val items: List<VoiceConfirmItem>) : TalkConfirmItems
    public data class Failure(val error: TalkDraftError) : TalkConfirmItems
}
