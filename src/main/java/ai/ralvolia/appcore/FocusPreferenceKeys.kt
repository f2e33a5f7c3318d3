/*
 * Builds per-owner preference key names; accountKeys gathers all four so one call can clear an
 * owner's focus settings, as removeAccount does.
 */
package ai.ralvolia.appcore

internal object FocusPreferenceKeys {
    fun migrated(ownerId: String) = "ralvolia.focus.v1.migrated.$ownerId"

    fun legacySnapshot(ownerId: String) = "ralvolia.focus.v1.$ownerId"

    fun legacyTiming(ownerId: String) = "ralvolia.focus.v1.$ownerId.timing"

    fun selectedMinutes(ownerId: String) = "ralvolia.focus.selectedMinutes.$ownerId"

    fun accountKeys(ownerId: String): List<String> = listOf(
        legacySnapshot(ownerId),
        legacyTiming(ownerId),
        migrated(ownerId),
        selectedMinutes(ownerId),
    )
}
