package ai.ralvolia.appcore

/** A daily check-in with its default reminder hour and notification copy. */
enum class DailyCheckIn(val rawValue: String, val defaultHour: Int) {
    /**
     * defaultHour uses a 24-hour clock: 9 is 9 AM and 21 is 9 PM.
     */
    Morning("morning", 9),
    Evening("evening", 21);

    val title: String
        get() = if (this == Morning) "Morning plan" else "Evening reflection"

    val body: String
        get() = if (this == Morning)
            "Tell ralvolia what you want to do today."
        else
            "Review completed To-Dos and new Sparks. What’s good today?"
}
