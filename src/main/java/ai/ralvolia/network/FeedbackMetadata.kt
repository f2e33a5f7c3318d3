/*
 * Holds a feedback report's serializable metadata, with snake_case JSON keys for three fields, and
 * routes construction in code through a companion factory that passes diagnostics through
 * sanitized() before storing them.
 */
package ai.ralvolia.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * With the constructor private, this annotation also makes copy() private, so callers cannot use
 * copy() to skip the factory.
 */
@ConsistentCopyVisibility
@Serializable
data class FeedbackMetadata private constructor(
    @SerialName("client_report_id") val clientReportId: String,
    val description: String,
    @SerialName("client_created_at") val clientCreatedAt: String,
    @SerialName("share_account_info") val shareAccountInfo: Boolean,
    val diagnostics: FeedbackDiagnostics?
) {
    companion object {
        /**
         * Lets callers write FeedbackMetadata(...) as if calling the constructor; a null
         * diagnostics stays null, and any other value is replaced by its sanitized() result.
         */
        operator fun invoke(
            clientReportId: String,
            description: String,
            clientCreatedAt: String,
            shareAccountInfo: Boolean,
            diagnostics: FeedbackDiagnostics?
        ) = FeedbackMetadata(
            clientReportId, description, clientCreatedAt,
            shareAccountInfo, diagnostics?.sanitized()
        )
    }
}
