/*
 * Lists the upload states, each stored by a lowercase rawValue string that uploadState parses
 * back.
 */
package ai.ralvolia.database

/** Upload state machine for [RecordingOutboxItem]. */
enum class RecordingUploadState(val rawValue: String) {
    RECORDED("recorded"),
    PRESIGNING("presigning"),
    UPLOADING("uploading"),
    CONFIRMING("confirming"),
    UPLOADED("uploaded"),
    FAILED("failed"),
    ;

    companion object {
        /**
         * Matches exactly and case-sensitively, so "Uploaded" returns null rather than UPLOADED.
         */
        fun fromRawValue(rawValue: String): RecordingUploadState? =
            entries.firstOrNull { it.rawValue == rawValue }
    }
}
