package ai.ralvolia.appcore

/** App appearance preference, raw value stored under `clawchip.app.appearance`. */
enum class AppAppearance(val rawValue: String) {
    /** Defer to the platform (light or dark per the device setting). */
    System("system"),
    /** Always light. */
    Light("light"),
    /** Always dark. */
    Dark("dark");

    /** `true` = dark, `false` = light, `null` = follow the platform. */
    val isDark: Boolean?
        get() = when (this) {
            // null leaves the choice to the device setting instead of forcing light or dark.
            System -> null
            Light -> false
            Dark -> true
        }

    /**
     * Decoding compares exact strings, so renaming a rawValue makes values already stored decode
     * to System.
     */
    companion object {
        /** Preferences key for the stored raw value. */
        const val STORAGE_KEY = "clawchip.app.appearance"

        /** Decodes a stored raw value, falling back to [System] for an unknown or missing value. */
        fun fromRawValue(raw: String?): AppAppearance =
            entries.firstOrNull { it.rawValue == raw } ?: System
    }
}
