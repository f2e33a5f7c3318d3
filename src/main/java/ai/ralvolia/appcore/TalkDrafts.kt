/*
 * Validates talk drafts, converts them to server confirm items and counts drafts per kind.
 * confirmItems trims each draft's fields, checks them with isDate and startMinute, and stops at
 * the first failing draft, so it returns either every item or just the error and never a partial
 * list.
 */
package ai.ralvolia.appcore

import ai.ralvolia.network.models.VoiceConfirmItem

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

public object TalkDrafts {
    public fun confirmItems(drafts: List<TalkDraft>): TalkConfirmItems {
        val items = ArrayList<VoiceConfirmItem>()
        for (draft in drafts) {
            val title = draft.title.trim()
            val content = draft.content.trim()
            val date = draft.date.trim()
            val start = draft.time.trim()
            // This check runs for every kind before the kind-specific rules, so a blank title on a
            // schedule reports EmptyTitle, not InvalidSchedule.
            if (title.isEmpty()) {
                return TalkConfirmItems.Failure(TalkDraftError.EmptyTitle)
            }
            when (draft.kind) {
                TalkDraft.Kind.Schedule -> {
                    if (!isDate(date) || startMinute(start) == null) {
                        return TalkConfirmItems.Failure(TalkDraftError.InvalidSchedule)
                    }
                    items += VoiceConfirmItem(draft.kind.serverKind, title, content, date, start)
                }
                TalkDraft.Kind.Todo -> {
                    if (date.isNotEmpty() && !isDate(date)) {
                        return TalkConfirmItems.Failure(TalkDraftError.InvalidDate)
                    }
                    items += VoiceConfirmItem(draft.kind.serverKind, title, content, date, priority = draft.priority)
                }
                TalkDraft.Kind.Spark -> {
                    items += VoiceConfirmItem(draft.kind.serverKind, title, content)
                }
            }
        }
        return TalkConfirmItems.Success(items)
    }

    public fun counts(drafts: List<TalkDraft>): List<TalkDraftCount> = TalkDraft.Kind.entries.mapNotNull { kind ->
        val count = drafts.count { it.kind == kind }
        if (count == 0) {
            null
        } else {
            TalkDraftCount(kind, count)
        }
    }

    public fun startMinute(text: String): Int? {
        val parts = text.split(":")
        // Requires exactly HH:mm with two-character fields, so "9:05" and "09:5" are rejected,
        // while "09:05" gives 9 * 60 + 5 = 545.
        if (parts.size != 2 || parts[0].length != 2 || parts[1].length != 2) {
            return null
        }
        val hour = parts[0].toIntOrNull() ?: return null
        val minute = parts[1].toIntOrNull() ?: return null
        if (hour !in 0..23 || minute !in 0..59) {
            return null
        }
        return hour * 60 + minute
    }

    public fun isDate(text: String): Boolean {
        if (text.length != 10) {
            return false
        }
        val date = try {
            LocalDate.parse(text, DateTimeFormatter.ISO_LOCAL_DATE)
        } catch (e: DateTimeParseException) {
            return false
        }
        // The round trip must reproduce the text exactly, so only the canonical ISO form passes.
        return date.format(DateTimeFormatter.ISO_LOCAL_DATE) == text
    }
}
