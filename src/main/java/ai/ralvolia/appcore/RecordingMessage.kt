/*
 * Message for a recording or export failure, either a localization key or ready text; from turns
 * API errors into text through errorText, export store errors into their own key, and anything
 * else into UNEXPECTED_ERROR.
 */
package ai.ralvolia.appcore

import ai.ralvolia.network.ApiError

sealed interface RecordingMessage {
    data class Key(val key: RecordingMessageKey) : RecordingMessage
    data class Text(val text: String) : RecordingMessage
    companion object {
        fun from(error: Throwable, errorText: ErrorText = ErrorText.Message): RecordingMessage = when (error) {
            is ApiError -> Text(errorText.of(error))
            is ExportStoreException -> Key(error.error.messageKey)
            else -> Key(RecordingMessageKey.UNEXPECTED_ERROR)
        }
    }
}
