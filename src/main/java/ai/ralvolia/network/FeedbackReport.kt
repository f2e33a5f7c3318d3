package ai.ralvolia.network

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A feedback report as returned by the server.
 */
@Serializable
data class FeedbackReport(
    val id: String,
    @SerialName("report_number") val reportNumber: String,
    @SerialName("client_report_id") val clientReportId: String,
    val description: String,
    val status: FeedbackStatus,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("fix_version") val fixVersion: String? = null,
    /** Whether a screenshot is attached to the report. */
    @Required @SerialName("has_screenshot") val hasScreenshot: Boolean = false,
    val diagnostics: FeedbackDiagnostics? = null,
    /** Whether the user chose to share account info with the report. */
    @SerialName("share_account_info") val shareAccountInfo: Boolean? = null,
)
