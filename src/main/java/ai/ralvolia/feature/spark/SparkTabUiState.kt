/*
 * Immutable Spark tab screen state: ideas, loading and sync flags, connectivity, voice phase and
 * ids of items being changed; defaults describe an empty, idle, online screen.
 */
package ai.ralvolia.feature.spark

import ai.ralvolia.network.models.IdeaItem
import androidx.compose.runtime.Immutable

@Immutable
data class SparkTabUiState(
    val ideas: List<IdeaItem> = emptyList(),
    val isLoading: Boolean = false,
    val showsPendingNotice: Boolean = false,
    val showsSyncError: Boolean = false,
    val isOnline: Boolean = true,
    val voicePhase: SparkVoicePhase = SparkVoicePhase.Idle,
    val hasRetryCapture: Boolean = false,
    val mutatingIds: Set<String> = emptySet(),
    val isRefreshing: Boolean = false,
    val usesGlobalShell: Boolean = true,
)
