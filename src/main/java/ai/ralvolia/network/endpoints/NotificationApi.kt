/*
 * Each function returns an Endpoint value giving method, path and query; nothing is sent here.
 */
package ai.ralvolia.network.endpoints

import ai.ralvolia.network.ApiPath
import ai.ralvolia.network.Endpoint
import ai.ralvolia.network.HttpMethod
import ai.ralvolia.network.QueryItem

object NotificationApi {
    /**
     * The limit is sent as text with no range check, so zero or negatives pass through.
     */
    fun list(limit: Int = 50): Endpoint = Endpoint(
        method = HttpMethod.GET,
        path = "/api/user/notifications",
        query = listOf(QueryItem("limit", limit.toString())),
    )

    fun unreadCount(): Endpoint =
        Endpoint(method = HttpMethod.GET, path = "/api/user/notifications/unread-count")

    /**
     * Encoding keeps a slash or space in the id inside one path segment.
     */
    fun markRead(id: String): Endpoint = Endpoint(
        method = HttpMethod.POST,
        path = "/api/user/notifications/item/${ApiPath.encodePathComponent(id)}/read",
        attachAuth = true,
    )

    fun markAllRead(): Endpoint =
        Endpoint(method = HttpMethod.POST, path = "/api/user/notifications/read-all")
}
