/*
 * Outcome codes the calendar store shows the user, without attached text.
 */
package ai.ralvolia.appcore

enum class GoogleCalendarMessage {
    Connected,
    Denied,
    Expired,
    Failed,
    Network,
    SignIn,
    Disconnected,
    NoBrowser,
    CalendarsNotSaved,
}
