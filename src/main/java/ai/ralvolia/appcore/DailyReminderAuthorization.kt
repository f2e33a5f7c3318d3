package ai.ralvolia.appcore

/** The OS notification authorization state. */
enum class DailyReminderAuthorization {
    /**
     * NotDetermined means the user has not been asked for permission yet.
     */
    NotDetermined,
    Denied,
    Authorized,
    Provisional;
}
