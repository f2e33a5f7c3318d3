package ai.ralvolia.feature.todo

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.MemoStore
import ai.ralvolia.network.models.MemoItem
import ai.ralvolia.network.models.TodoPriority
import ai.ralvolia.network.models.VoiceTodo
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun currentHasOfflineChanges(state: MutableState<Boolean>): Boolean = state.value

private fun setHasOfflineChanges(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun currentPendingDelete(state: MutableState<Boolean>): Boolean = state.value

private fun setPendingDelete(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun currentPriorities(state: MutableState<Set<TodoPriority>>): Set<TodoPriority> =
  state.value

private fun currentDeleteDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDeleteDialogOpen(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun currentSelectedMemo(state: MutableState<MemoItem?>): MemoItem? = state.value

private fun setSelectedMemo(state: MutableState<MemoItem?>, value: MemoItem?) {
  state.value = value
}

private fun currentActiveJob(state: MutableState<Job?>): Job? = state.value

private fun setActiveJob(state: MutableState<Job?>, value: Job?) {
  state.value = value
}

private fun currentMutatingIds(state: MutableState<Set<String>>): Set<String> =
  state.value

private fun setMutatingIds(state: MutableState<Set<String>>, value: Set<String>) {
  state.value = value
}

private fun currentFilterOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setFilterOpen(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun currentCelebrationCount(state: MutableIntState): Int = state.intValue

private fun setCelebrationCount(state: MutableIntState, value: Int) {
  state.intValue = value
}

private fun currentErrorMessage(state: MutableState<Int?>): Int? = state.value

private fun setErrorMessage(state: MutableState<Int?>, value: Int?) {
  state.value = value
}

private fun currentPriorityMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setPriorityMenuOpen(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun currentConfirmOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmOpen(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun currentDraftMemo(state: MutableState<MemoItem?>): MemoItem? = state.value

private fun currentVoiceTodos(state: MutableState<List<VoiceTodo>>): List<VoiceTodo> = state.value

private fun currentSearchActive(state: MutableState<Boolean>): Boolean = state.value

private fun setSearchActive(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun currentRefreshing(state: MutableState<Boolean>): Boolean = state.value

private fun setRefreshing(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun currentSaving(state: MutableState<Boolean>): Boolean = state.value

private fun setSaving(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun toggleDone(
  environment: AppEnvironment,
  mutatingIds: MutableState<Set<String>>,
  selectedMemo: MutableState<MemoItem?>,
  store: MemoStore,
  celebrationCount: MutableIntState,
  hasOfflineChanges: MutableState<Boolean>,
  errorMessage: MutableState<Int?>,
  item: MemoItem,
) {
  // An item being mutated is skipped so two taps cannot race. The selected memo is skipped because
  // commitDeletion may still remove it.
  if (item.id in currentMutatingIds(mutatingIds) || currentSelectedMemo(selectedMemo)?.id == item.id) return
  // The id is added before launching, so a repeat call made before the coroutine runs is already
  // rejected.
  setMutatingIds(mutatingIds, currentMutatingIds(mutatingIds) + item.id)
  environment.scope.launch {
    // Connectivity is read once, when the coroutine runs, and that value decides how the store
    // handles the toggle.
    val result = store.toggleDone(item, environment.connectivity.isOnline.value)
    // The id is removed before the result is checked, so every outcome, including Failed, frees
    // the item for later edits.
    setMutatingIds(mutatingIds, currentMutatingIds(mutatingIds) - item.id)
    when (result) {
      MemoStore.MutationResult.Synced -> {
        // item is the snapshot taken before the toggle, so !item.done means it has just been
        // marked done. Un-completing an item never celebrates.
        if (!item.done) setCelebrationCount(celebrationCount, currentCelebrationCount(celebrationCount) + 1)
      }

      MemoStore.MutationResult.Pending -> {
        setHasOfflineChanges(hasOfflineChanges, true)
        // A queued offline change celebrates like a synced one, because the user sees the item
        // completed either way.
        if (!item.done) setCelebrationCount(celebrationCount, currentCelebrationCount(celebrationCount) + 1)
      }

      MemoStore.MutationResult.Failed -> {
        setErrorMessage(errorMessage, R.string.todo_update_failure)
      }
    }
  }
}

private fun setPriority(
  environment: AppEnvironment,
  mutatingIds: MutableState<Set<String>>,
  selectedMemo: MutableState<MemoItem?>,
  store: MemoStore,
  hasOfflineChanges: MutableState<Boolean>,
  errorMessage: MutableState<Int?>,
  item: MemoItem,
  priority: TodoPriority,
) {
  // Choosing the priority the item already has writes nothing to the store.
  if (priority == item.todoPriority || item.id in currentMutatingIds(mutatingIds) ||
    currentSelectedMemo(selectedMemo)?.id == item.id
  ) return
  setMutatingIds(mutatingIds, currentMutatingIds(mutatingIds) + item.id)
  environment.scope.launch {
    val result = store.update(item.withPriority(priority))
    setMutatingIds(mutatingIds, currentMutatingIds(mutatingIds) - item.id)
    when (result) {
      MemoStore.MutationResult.Synced -> Unit
      MemoStore.MutationResult.Pending -> setHasOfflineChanges(hasOfflineChanges, true)
      MemoStore.MutationResult.Failed -> setErrorMessage(errorMessage, R.string.todo_update_failure)
    }
  }
}

private suspend fun commitDeletion(
  store: MemoStore,
  environment: AppEnvironment,
  selectedMemo: MutableState<MemoItem?>,
  activeJob: MutableState<Job?>,
  mutatingIds: MutableState<Set<String>>,
  hasOfflineChanges: MutableState<Boolean>,
  pendingDelete: MutableState<Boolean>,
  errorMessage: MutableState<Int?>,
  itemId: String,
) {
  // The deletion goes ahead only if this memo is still selected. If the selection was cleared or
  // replaced in the meantime, the call does nothing.
  if (currentSelectedMemo(selectedMemo)?.id != itemId) return
  // Selection and job are cleared before the suspending store call. A second commitDeletion for
  // the same id then stops at the guard above.
  setSelectedMemo(selectedMemo, null)
  setActiveJob(activeJob, null)
  setMutatingIds(mutatingIds, currentMutatingIds(mutatingIds) + itemId)
  val result = store.commitDelete(itemId, environment.connectivity.isOnline.value)
  setMutatingIds(mutatingIds, currentMutatingIds(mutatingIds) - itemId)
  when (result) {
    MemoStore.MutationResult.Synced -> Unit
    MemoStore.MutationResult.Pending -> {
      setHasOfflineChanges(hasOfflineChanges, true)
      // A Pending result means the deletion has not yet reached the server, so it is also flagged
      // separately from other offline changes.
      setPendingDelete(pendingDelete, true)
    }

    MemoStore.MutationResult.Failed -> setErrorMessage(errorMessage, R.string.todo_delete_failure)
  }
}
