/*
 * Builds Endpoint descriptions for the user's time zone and focus features. Each function only
 * returns a new Endpoint value and sends no request itself. Reading and writing the time zone
 * share one path and differ only by HTTP method, and both setTimeZone overloads build the same
 * TimeZoneRequest body.
 */
package ai.ralvolia.network.endpoints

import ai.ralvolia.network.Endpoint
import ai.ralvolia.network.HttpMethod
import ai.ralvolia.network.JsonBody
import ai.ralvolia.network.QueryItem
import ai.ralvolia.network.models.FocusActionRequest
import kotlinx.serialization.Serializable

object FocusApi {
    fun timeZone() = Endpoint(HttpMethod.GET, "/api/user/time-zone")

    /**
     * The one-argument overload sets mode to null and otherwise matches the two-argument overload.
     */
    fun setTimeZone(identifier: String) =
        Endpoint(
            method = HttpMethod.PUT,
            path = "/api/user/time-zone",
            body = JsonBody(TimeZoneRequest(identifier, null), TimeZoneRequest.serializer())
        )

    fun setTimeZone(identifier: String, mode: String) =
        Endpoint(
            method = HttpMethod.PUT,
            path = "/api/user/time-zone",
            body = JsonBody(TimeZoneRequest(identifier, mode), TimeZoneRequest.serializer())
        )

    fun current() = Endpoint(HttpMethod.GET, "/api/user/focus")

    fun action(request: FocusActionRequest) =
        Endpoint(
            method = HttpMethod.POST,
            path = "/api/user/focus/actions",
            body = JsonBody(request, FocusActionRequest.serializer())
        )

    /**
     * Both strings are passed unchanged as query items, first date and then timeZone.
     */
    fun summary(date: String, timeZone: String) =
        Endpoint(
            method = HttpMethod.GET,
            path = "/api/user/focus/summary",
            query = listOf(QueryItem("date", date), QueryItem("timeZone", timeZone))
        )

    @Serializable
    data class TimeZoneRequest(
        val timeZone: String,
        val mode: String?
    )
}
