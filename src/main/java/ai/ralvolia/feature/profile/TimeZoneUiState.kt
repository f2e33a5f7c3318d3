package ai.ralvolia.feature.profile

import ai.ralvolia.network.models.FocusTimeZoneResponse

/** State for choosing the focus time zone. */
data class TimeZoneUiState(
    val preference: FocusTimeZoneResponse?,
    val phoneZone: String,
    val search: String = "",
    val zones: List<String> = emptyList(),
    val isSaving: Boolean = false,
    val showsError: Boolean = false,
)
