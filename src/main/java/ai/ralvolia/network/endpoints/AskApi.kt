/*
 * Builds Endpoint descriptions for asking a question, paging ask history, and fetching or deleting
 * one ask by id.
 */
package ai.ralvolia.network.endpoints

import ai.ralvolia.network.ApiPath
import ai.ralvolia.network.Endpoint
import ai.ralvolia.network.HttpMethod
import ai.ralvolia.network.JsonBody
import ai.ralvolia.network.QueryItem
import ai.ralvolia.network.models.AskRequest

/** `/api/user/ask` endpoints. */
object AskApi {
    /**
     * The caller's time zone goes in the X-Time-Zone header and the question goes in the JSON
     * body.
     */
    fun ask(question: String, timeZone: String): Endpoint = Endpoint(
        HttpMethod.POST,
        "/api/user/ask",
        headers = mapOf("X-Time-Zone" to timeZone),
        body = JsonBody(AskRequest(question), AskRequest.serializer())
    )

    fun history(before: String? = null, limit: Int = 20): Endpoint {
        val query = buildList {
            add(QueryItem("limit", limit.toString()))
            // Unlike the agent history query, this drops an empty before cursor as well as a null
            // one.
            before?.takeIf { it.isNotEmpty() }?.let { add(QueryItem("before", it)) }
        }
        return Endpoint(HttpMethod.GET, "/api/user/ask/history", query = query)
    }

    /**
     * The id passes through ApiPath.encodePathComponent, and the path is marked for redaction;
     * delete follows the same pattern.
     */
    fun get(id: String): Endpoint =
        Endpoint(HttpMethod.GET, "/api/user/ask/${ApiPath.encodePathComponent(id)}", redactPath = true)

    fun delete(id: String): Endpoint =
        Endpoint(HttpMethod.DELETE, "/api/user/ask/${ApiPath.encodePathComponent(id)}", redactPath = true)
}
