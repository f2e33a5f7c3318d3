package ai.ralvolia.appcore

internal fun FocusPreferences.removeAccount(ownerId: String) {
    FocusPreferenceKeys.accountKeys(ownerId).forEach(::remove)
}
