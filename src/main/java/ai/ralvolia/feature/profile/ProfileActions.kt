package ai.ralvolia.feature.profile

data class ProfileActions(
    val onBack: () -> Unit = {},
    val onSignIn: () -> Unit = {},
    val onOpenAccount: () -> Unit = {},
    val onOpenDevices: () -> Unit = {},
    val onOpenDeviceRecordings: () -> Unit = {},
    val onRetryDevices: () -> Unit = {},
    val onOpenLanguage: () -> Unit = {},
    val onOpenTimeZone: () -> Unit = {},
    val onAutoTranscribeChange: (Boolean) -> Unit = {},
    val onDismissPreferenceError: () -> Unit = {},
    val onOpenAppearance: () -> Unit = {},
    val onOpenIntegrationPairing: () -> Unit = {},
    val onOpenQuota: () -> Unit = {},
    val onOpenNotifications: () -> Unit = {},
    val onOpenPrivacy: () -> Unit = {},
    val onOpenHelp: () -> Unit = {},
    val onOpenAbout: () -> Unit = {},
)
