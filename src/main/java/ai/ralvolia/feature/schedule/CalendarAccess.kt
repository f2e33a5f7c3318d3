package ai.ralvolia.feature.schedule

/** The system-calendar permission state. */
public enum class CalendarAccess {
    /** Permission hasn't been requested yet. */
    NotRequested,

    /** The user denied calendar read access. */
    Denied,

    /** Read access granted. */
    Granted,
}
