package ai.ralvolia.appcore

/** Kind of a device calendar. */
enum class DeviceCalendarKind {
    /** Normal personal calendar. */
    Personal,
    /** Subscribed calendar. */
    Subscription,
    /** Contact birthdays. */
    Birthday,
}
