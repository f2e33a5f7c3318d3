package ai.ralvolia.feature.talk

import ai.ralvolia.appcore.IdeaStore
import ai.ralvolia.appcore.MemoStore
import ai.ralvolia.network.models.MemoItem
import kotlinx.coroutines.flow.update

internal suspend fun TalkViewModel.saveEdit(sort: TalkSort, edit: TalkEdit) {
    val ok = when (sort) {
        // Done and priority are kept from the stored memo, and only title, content and date come
        // from the edit.
        TalkSort.Todo -> environment.memoStore.memos.value.firstOrNull { it.id == edit.id }
            ?.let {
                environment.memoStore.update(
                    MemoItem(
                        id = it.id,
                        title = edit.title,
                        content = edit.content,
                        date = edit.date,
                        done = it.done,
                        priority = it.priority,
                    ),
                ) != MemoStore.MutationResult.Failed
            } ?: false
        TalkSort.Schedule -> environment.productivityStore.schedules.value.firstOrNull { it.id == edit.id }
            ?.let {
                val scheduleDate = edit.date.trim()
                val (scheduleValid, startMinute) = TalkDateText.editStart(edit.time)
                // The edit is rejected without calling the store unless the trimmed date is
                // exactly 10 characters and editStart reports the time as valid.
                if (scheduleDate.length != 10 || !scheduleValid) {
                    false
                } else {
                    environment.productivityStore.update(
                        it.copy(
                            title = edit.title,
                            content = edit.content,
                            date = scheduleDate,
                            startMinute = startMinute,
                            // Only a time change clears the old end minute.
                            endMinute = it.endMinute.takeIf { _ -> it.startMinute == startMinute },
                            endDate = TalkDateText.movedEnd(it.date, it.endDate, scheduleDate),
                        ),
                    )
                }
            } ?: false
        TalkSort.Spark -> {
            environment.ideaStore.ideas.value.firstOrNull { it.id == edit.id }
                ?.let {
                    environment.ideaStore.update(
                        it.copy(title = edit.title, content = edit.content),
                    ) != IdeaStore.MutationResult.Failed
                } ?: false
        }
    }
    // The schedule is looked up again after the failure, so a schedule that no longer exists
    // yields false here.
    val scheduleReadOnly = !ok && sort == TalkSort.Schedule &&
        environment.productivityStore.schedules.value
            .firstOrNull { it.id == edit.id }
            ?.isReadOnly == true
    _state.update {
        when {
            // Success closes the editor by clearing editing. Every branch clears processing.
            ok -> it.copy(processing = false, editing = null)
            scheduleReadOnly -> it.copy(
                processing = false,
                error = TalkError.ScheduleReadOnly,
                editing = null,
            )
            else -> it.copy(processing = false, error = TalkError.SaveEditFailed)
        }
    }
}
