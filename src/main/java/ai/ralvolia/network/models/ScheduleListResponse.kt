package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

// ─── スケジュール ────────────────────────────────────────────────────────

@Serializable
data class ScheduleListResponse(val items: List<ScheduleItem>)
