/*
 * Turns shared recording messages into user-facing text: keyed messages go through the stringRes
 * table to a localized resource, and text messages pass through unchanged. The JvmName annotation
 * fixes the facade class name seen by Java callers.
 */
@file:JvmName("RecordingListDisplayKt")

package ai.ralvolia.feature.recordings.list

import ai.ralvolia.appcore.RecordingMessage
import ai.ralvolia.appcore.RecordingMessageKey
import ai.ralvolia.feature.recordings.R
import android.content.Context
import androidx.annotation.StringRes

/**
 * Only Key messages read resources, so Text content is shown exactly as supplied and is not
 * localized.
 */
internal fun RecordingMessage.resolve(context: Context): String = when (this) {
    is RecordingMessage.Key -> context.getString(key.stringRes)
    is RecordingMessage.Text -> text
}

/**
 * This when is an expression with no else branch, so it must cover every RecordingMessageKey. A
 * new key will not compile until it is mapped here.
 */
@get:StringRes
val RecordingMessageKey.stringRes: Int
    get() = when (this) {
        RecordingMessageKey.TRANSCRIPT_PAGE_CURSOR_MISMATCH -> R.string.recordings_list_message_transcript_page_cursor_mismatch
        RecordingMessageKey.TRANSCRIPT_SEGMENT_CURSOR_MISMATCH -> R.string.recordings_list_message_transcript_segment_cursor_mismatch
        RecordingMessageKey.EXPORT_INACTIVE_ACCOUNT -> R.string.recordings_list_message_export_inactive_account
        RecordingMessageKey.EXPORT_ACCOUNT_CHANGED -> R.string.recordings_list_message_export_account_changed
        RecordingMessageKey.EXPORT_INVALID_SELECTION -> R.string.recordings_list_message_export_invalid_selection
        RecordingMessageKey.EXPORT_TASK_NOT_DOWNLOADABLE -> R.string.recordings_list_message_export_task_not_downloadable
        RecordingMessageKey.UNEXPECTED_ERROR -> R.string.recordings_list_message_unexpected_error
    }
