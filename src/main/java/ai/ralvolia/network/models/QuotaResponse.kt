/*
 * Decodes a quota reply whose ok flag and UserQuota may be absent.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * Null defaults let JSON missing either key still decode.
 */
@Serializable
data class QuotaResponse(
    val ok: Boolean? = null,
    val quota: UserQuota? = null,
)
