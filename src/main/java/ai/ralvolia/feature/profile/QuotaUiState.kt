package ai.ralvolia.feature.profile

import ai.ralvolia.network.models.UserQuota

/** State for the quota section of the Profile screen. */
data class QuotaUiState(
    val quota: UserQuota? = null,
    val isLoading: Boolean = true,
    val loadFailed: Boolean = false,
)
