/*
 * Loads one history page into _history, either replacing the list or appending rows after the last
 * loaded item.
 */
package ai.ralvolia.feature.talk

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

internal suspend fun TalkViewModel.loadHistoryPage(more: Boolean) {
    try {
        // The cursor is the last item's createdAt; fresh loads pass null.
        val before = if (more) _history.value.items.lastOrNull()?.createdAt else null
        val page = ask.history(before = before, limit = TalkViewModel.HISTORY_PAGE_SIZE)
        _history.update { state ->
            val items =
                if (more) {
                    // Appends only rows whose id is not already loaded.
                    state.items + page.filter { row -> state.items.none { it.id == row.id } }
                } else {
                    page
                }
            // A page shorter than the page size sets loadedAll; finally clears both loading flags.
            state.copy(
                items = items,
                loadedAll = page.size < TalkViewModel.HISTORY_PAGE_SIZE,
                error = null,
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        _history.update { it.copy(error = AskHistoryError.LoadFailed) }
    } finally {
        _history.update { it.copy(loading = false, isRefreshing = false) }
    }
}
