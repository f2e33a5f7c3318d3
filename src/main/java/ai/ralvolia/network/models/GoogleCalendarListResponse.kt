/*
 * Holds decoded calendar entries; if the calendars field is absent, it decodes to an empty list.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
internal data class GoogleCalendarListResponse(
  val calendars: List<GoogleCalendarEntry> = emptyList(),
)
