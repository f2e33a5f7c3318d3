package ai.ralvolia.feature.profile

import java.time.ZoneId

/** The region time zones offered by the time zone screen. */
object ProfileTimeZones {
    /** Every region zone id (Area/City) the platform knows, sorted. */
    fun known(): List<String> = ZoneId.getAvailableZoneIds().filter { '/' in it && !it.startsWith("Etc/") && !it.startsWith("SystemV/") }.sorted()

    /** The zones whose id or display name contains [search], ignoring case; all for a blank search. */
    fun matches(zones: List<String>, search: String): List<String> {
        val query = search.trim()
        if (query.isEmpty()) return zones
        return zones.filter { it.contains(query, ignoreCase = true) || displayName(it).contains(query, ignoreCase = true) }
    }

    /** The id with underscores as spaces, e.g. "America/New_York" as "America/New York". */
    fun displayName(zone: String): String = zone.replace('_', ' ')
}
