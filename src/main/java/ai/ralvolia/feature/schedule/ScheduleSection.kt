package ai.ralvolia.feature.schedule

/* ---------------- pure UI-state helpers ---------------- */

/** Day-timeline section an item falls into; [minutes] is the minute-of-day range for timed sections. */
enum class ScheduleSection(internal val minutes: IntRange?) {
    /**
     * Half-open ranges tile minutes 0 to 1439; 720 falls in Afternoon.
     */
    Morning(0 until 12 * 60),
    Afternoon(12 * 60 until 17 * 60),
    Evening(17 * 60 until 24 * 60),
    Untimed(null),
    Completed(null),
}
