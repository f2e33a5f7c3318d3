/*
 * Localization keys for transcript and export messages, with UNEXPECTED_ERROR as the fallback
 * chosen by RecordingMessage.from.
 */
package ai.ralvolia.appcore

enum class RecordingMessageKey {
    TRANSCRIPT_PAGE_CURSOR_MISMATCH,
    TRANSCRIPT_SEGMENT_CURSOR_MISMATCH,
    EXPORT_INACTIVE_ACCOUNT,
    EXPORT_ACCOUNT_CHANGED,
    EXPORT_INVALID_SELECTION,
    EXPORT_TASK_NOT_DOWNLOADABLE,
    UNEXPECTED_ERROR,
}
