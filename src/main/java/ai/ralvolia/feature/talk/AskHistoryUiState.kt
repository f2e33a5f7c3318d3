package ai.ralvolia.feature.talk

import ai.ralvolia.network.models.AskAnswer

/**
 * The history list's UI state — the loaded [items], paging flags, and a transient [error].
 */
data class AskHistoryUiState(
    val items: List<AskAnswer> = emptyList(),
    val loading: Boolean = false,
    val loadedAll: Boolean = false,
    val error: AskHistoryError? = null,
    val isRefreshing: Boolean = false,
)
