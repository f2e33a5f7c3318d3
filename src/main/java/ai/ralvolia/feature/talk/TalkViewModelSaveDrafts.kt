/*
 * Saves confirmed voice drafts, either locally when there is no request id or remotely through
 * talk.confirm. Processing is cleared on every path. If owner no longer equals startOwner, the
 * outcome is dropped. Otherwise a failure sets AddFailed, and a success publishes the destination
 * to _saved.
 */
package ai.ralvolia.feature.talk

import ai.ralvolia.appcore.TalkDraft
import ai.ralvolia.network.models.VoiceConfirmItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

private suspend fun TalkViewModel.saveDrafts(
    requestId: String?,
    items: List<VoiceConfirmItem>,
    zone: String,
    startOwner: String?,
    kinds: Set<TalkDraft.Kind>,
    destination: TalkDestination,
) {
    if (requestId == null) {
        val saved = saveLocally(items, zone)
        _state.update { it.copy(processing = false) }
        // The owner changed while saving, so this result belongs to someone else. Neither
        // navigation nor an error is shown.
        if (owner != startOwner) return
        if (saved) _saved.value = destination else _state.update { it.copy(error = TalkError.AddFailed) }
        return
    }
    try {
        talk.confirm(requestId, items, zone)
    } catch (error: CancellationException) {
        _state.update { it.copy(processing = false) }
        throw error
    } catch (_: Exception) {
        _state.update { it.copy(processing = false) }
        if (owner == startOwner) _state.update { it.copy(error = TalkError.AddFailed) }
        return
    }
    if (owner != startOwner) {
        _state.update { it.copy(processing = false) }
        return
    }
    // Only the stores for the saved draft kinds are refreshed, and only before navigating.
    if (kinds.contains(TalkDraft.Kind.Todo)) environment.memoStore.refresh()
    if (kinds.contains(TalkDraft.Kind.Schedule)) environment.productivityStore.refreshSchedules()
    if (kinds.contains(TalkDraft.Kind.Spark)) environment.ideaStore.refresh()
    _state.update { it.copy(processing = false) }
    _saved.value = destination
}
