package ai.ralvolia.feature.profile

import ai.ralvolia.appcore.AppAppearance
import ai.ralvolia.appcore.AppLanguage
import ai.ralvolia.appcore.AuthSession
import ai.ralvolia.network.models.User
import ai.ralvolia.network.models.UserDeviceSummary

/** What the profile screen shows: the account, its devices and the app settings. */
data class ProfileUiState(
    val phase: AuthSession.Phase,
    val user: User?,
    val devices: List<UserDeviceSummary> = emptyList(),
    val devicesLoading: Boolean = false,
    val devicesFailed: Boolean = false,
    val language: AppLanguage,
    val appearance: AppAppearance,
    val timeZone: String,
    val autoTranscribe: AutoTranscribeState = AutoTranscribeState(),
    val unreadNotifications: Int = 0,
)
