/*
 * Builds Endpoint descriptions for the agent chat, turn, session, binding, host selection and
 * pairing calls; nothing here sends a request. Caller-supplied ids go into the path through
 * ApiPath.encodePathComponent, and each endpoint with such an id sets redactPath. Optional host
 * filters travel as a query item built by hostQuery.
 */
package ai.ralvolia.network.endpoints

import ai.ralvolia.network.ApiPath
import ai.ralvolia.network.Endpoint
import ai.ralvolia.network.HttpMethod
import ai.ralvolia.network.JsonBody
import ai.ralvolia.network.QueryItem
import ai.ralvolia.network.models.ChatSendRequest
import ai.ralvolia.network.models.HostRequest

/** Agent chat, binding, active-host, summary-host, and pairing endpoints. */
object AgentApi {
    fun send(body: ChatSendRequest): Endpoint = Endpoint(
        HttpMethod.POST,
        "/api/user/agent/chat/send",
        body = JsonBody(body, ChatSendRequest.serializer())
    )

    fun turn(id: String): Endpoint =
        Endpoint(HttpMethod.GET, "/api/user/agent/turns/${ApiPath.encodePathComponent(id)}", redactPath = true)

    fun stopTurn(id: String): Endpoint =
        Endpoint(HttpMethod.POST, "/api/user/agent/turns/${ApiPath.encodePathComponent(id)}/stop", redactPath = true)

    /**
     * The limit item is always first. host and session_id are added only when non-null, so an
     * empty string is still sent; for example history(null, "s1") gives limit=50 followed by
     * session_id=s1.
     */
    fun history(host: String?, sessionId: String?, limit: Int = 50): Endpoint {
        val query = buildList {
            add(QueryItem("limit", limit.toString()))
            host?.let { add(QueryItem("host", it)) }
            sessionId?.let { add(QueryItem("session_id", it)) }
        }
        return Endpoint(HttpMethod.GET, "/api/user/agent/chat/history", query = query)
    }

    fun sessions(host: String?): Endpoint = Endpoint(
        HttpMethod.GET,
        "/api/user/agent/chat/sessions",
        query = hostQuery(host)
    )

    fun deleteSession(id: String, host: String?): Endpoint = Endpoint(
        HttpMethod.DELETE,
        "/api/user/agent/chat/sessions/${ApiPath.encodePathComponent(id)}",
        query = hostQuery(host),
        redactPath = true
    )

    /**
     * binding and revoke share one path and differ only in method, and revoke can be scoped to a
     * host.
     */
    fun binding(): Endpoint = Endpoint(HttpMethod.GET, "/api/user/agent")

    fun revoke(host: String?): Endpoint =
        Endpoint(HttpMethod.DELETE, "/api/user/agent", query = hostQuery(host))

    /**
     * setActiveHost and setSummaryHost send the same HostRequest body shape to different paths.
     */
    fun setActiveHost(host: String): Endpoint = Endpoint(
        HttpMethod.POST,
        "/api/user/agent/active-host",
        body = JsonBody(HostRequest(host), HostRequest.serializer())
    )

    fun setSummaryHost(host: String): Endpoint = Endpoint(
        HttpMethod.POST,
        "/api/user/agent/summary-host",
        body = JsonBody(HostRequest(host), HostRequest.serializer())
    )

    fun pairStart(): Endpoint = Endpoint(HttpMethod.POST, "/api/user/agent/pair/start")

    /**
     * The pairing session token goes in the X-Agent-Pair-Session header rather than in the path or
     * query.
     */
    fun pairSession(sessionToken: String): Endpoint = Endpoint(
        HttpMethod.GET,
        "/api/user/agent/pair/session",
        headers = mapOf("X-Agent-Pair-Session" to sessionToken)
    )

    fun pairCancel(id: String): Endpoint =
        Endpoint(HttpMethod.DELETE, "/api/user/agent/pair/${ApiPath.encodePathComponent(id)}", redactPath = true)

    fun rotate(): Endpoint = Endpoint(HttpMethod.POST, "/api/user/agent/rotate")

    /**
     * A null host yields an empty list, so the endpoint carries no query items.
     */
    private fun hostQuery(host: String?): List<QueryItem> = host?.let { listOf(QueryItem("host", it)) }.orEmpty()
}
