package ai.ralvolia.feature.profile

/** Unit of a quota value. */
internal enum class QuotaUnit {
    /**
     * Declaration order fixes each entry's ordinal, so reordering changes ordinal-based
     * comparisons.
     */
    Bytes,
    Seconds,
    Tokens,
}
