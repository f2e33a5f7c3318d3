/*
 * Builds Endpoint descriptions for the Google Calendar integration: status, connect, disconnect,
 * and reading or saving the calendar selection. Every path comes from PATH, so the integration
 * root and its calendars sub-path each serve two HTTP methods on the same URL.
 */
package ai.ralvolia.network.endpoints

import ai.ralvolia.network.Endpoint
import ai.ralvolia.network.HttpMethod
import ai.ralvolia.network.JsonBody
import ai.ralvolia.network.QueryItem
import ai.ralvolia.network.models.GoogleCalendarConnectRequest
import ai.ralvolia.network.models.GoogleCalendarSelectionRequest

object GoogleCalendarApi {

    /**
     * This value is sent as the platform field in the connect request body.
     */
    const val PLATFORM = "android"
    const val PATH = "/api/user/integrations/google-calendar"

    fun status() = Endpoint(
        method = HttpMethod.GET,
        path = PATH
    )

    fun connect() = Endpoint(
        method = HttpMethod.POST,
        path = "$PATH/connect",
        body = JsonBody(
            GoogleCalendarConnectRequest(platform = PLATFORM),
            GoogleCalendarConnectRequest.serializer()
        )
    )

    /**
     * toString() turns the Boolean into the query text "true" or "false".
     */
    fun disconnect(deleteCalendar: Boolean) = Endpoint(
        method = HttpMethod.DELETE,
        path = PATH,
        query = listOf(QueryItem("deleteCalendar", deleteCalendar.toString()))
    )

    fun calendars() = Endpoint(
        method = HttpMethod.GET,
        path = "$PATH/calendars"
    )

    fun saveCalendars(selected: List<String>) = Endpoint(
        method = HttpMethod.PUT,
        path = "$PATH/calendars",
        body = JsonBody(
            GoogleCalendarSelectionRequest(selected = selected),
            GoogleCalendarSelectionRequest.serializer()
        )
    )
}
