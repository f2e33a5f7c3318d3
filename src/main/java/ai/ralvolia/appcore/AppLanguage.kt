package ai.ralvolia.appcore

/** App language preference, raw value stored under `clawchip.app.language`. */
enum class AppLanguage(val rawValue: String) {
    /** Defer to the system language. */
    System("system"),
    /** English (base locale). */
    English("en"),
    /** Simplified Chinese. */
    SimplifiedChinese("zh-Hans");

    /** `null` means "use the system language" (no override). */
    val languageTag: String?
        get() = when (this) {
            System -> null
            English -> "en"
            // The tag matches rawValue for every entry except System, which gives null rather than
            // "system".
            SimplifiedChinese -> "zh-Hans"
        }

    /**
     * Decoding compares exact strings, so renaming a rawValue makes values already stored decode
     * to System.
     */
    companion object {
        /** Preferences key for the stored raw value. */
        const val STORAGE_KEY = "clawchip.app.language"

        /** Decodes a stored raw value, falling back to [System] for an unknown or missing value. */
        fun fromRawValue(raw: String?): AppLanguage =
            entries.firstOrNull { it.rawValue == raw } ?: System
    }
}
