/*
 * Returns the ids of device calendars whose account name matches the email, ignoring case and
 * surrounding whitespace; a null or blank email matches nothing.
 */
package ai.ralvolia.appcore

object GoogleCalendarExclusion {
    fun calendarIds(
        calendars: List<DeviceCalendarInfo>,
        email: String?,
    ): Set<String> {
        val account = email?.trim().orEmpty()
        if (account.isEmpty()) return emptySet()
        return calendars
            .filter { it.accountName.trim().equals(account, ignoreCase = true) }
            .mapTo(mutableSetOf()) { it.id }
    }
}
