/*
 * Holds a decoded snapshot of a user's quotas: group identity, storage in bytes, transcription
 * time in seconds, and AI token and request counts, with refresh times kept as raw strings.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so kotlinx.serialization treats each key as optional and
 * decodes a missing one as null; remaining values are stored as received, not computed from limit
 * minus used.
 */
@Serializable
data class UserQuota(
    val groupCode: String? = null,
    val groupName: String? = null,
    val storageUsedBytes: Long? = null,
    val storageLimitBytes: Long? = null,
    val storageRemainingBytes: Long? = null,
    val transcriptionUsedSeconds: Double? = null,
    val transcriptionLimitSeconds: Long? = null,
    val transcriptionRemainingSeconds: Double? = null,
    val transcriptionTotalUsedSeconds: Double? = null,
    val transcriptionDailyUsedSeconds: Double? = null,
    val transcriptionDailyLimitSeconds: Long? = null,
    val transcriptionDailyRemainingSeconds: Double? = null,
    val transcriptionQuotaRefreshAt: String? = null,
    val aiTokenUsedTokens: Long? = null,
    val aiTokenLimitTokens: Long? = null,
    val aiTokenRemainingTokens: Long? = null,
    val aiTokenDailyUsedTokens: Long? = null,
    val aiTokenDailyLimitTokens: Long? = null,
    val aiTokenDailyRemainingTokens: Long? = null,
    val aiTokenMonthlyUsedTokens: Long? = null,
    val aiTokenTotalUsedTokens: Long? = null,
    val aiTokenDailyRequests: Int? = null,
    val aiTokenMonthlyRequests: Int? = null,
    val aiTokenTotalRequests: Int? = null,
    val aiTokenQuotaRefreshAt: String? = null,
)
