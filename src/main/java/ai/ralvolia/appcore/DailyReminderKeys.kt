package ai.ralvolia.appcore

/** Stable, namespaced storage and request keys for the daily-reminder surface. */
object DailyReminderKeys {
    /** The preferences key for `(userId, kind)`. */
    fun storage(userId: String, kind: DailyCheckIn): String =
        "ralvolia.daily-reminder.v1.$userId.${kind.rawValue}"

    /** The OS notification request identifier for `(userId, kind)`. */
    fun request(userId: String, kind: DailyCheckIn): String =
        "ralvolia.check-in.$userId.${kind.rawValue}"
}
