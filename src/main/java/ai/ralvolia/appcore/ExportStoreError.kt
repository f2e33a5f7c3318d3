/*
 * Failure cases of the export store, each paired with the RecordingMessageKey used to present that
 * failure to the user.
 */
package ai.ralvolia.appcore

enum class ExportStoreError(val messageKey: RecordingMessageKey) {
    INACTIVE_ACCOUNT(RecordingMessageKey.EXPORT_INACTIVE_ACCOUNT),
    ACCOUNT_CHANGED(RecordingMessageKey.EXPORT_ACCOUNT_CHANGED),
    INVALID_SELECTION(RecordingMessageKey.EXPORT_INVALID_SELECTION),
    TASK_NOT_DOWNLOADABLE(RecordingMessageKey.EXPORT_TASK_NOT_DOWNLOADABLE),
}
