package ai.ralvolia.network

/** Builds (without sending) the user feedback endpoints. */
object FeedbackApi {

    /**
     * `GET /api/user/feedback`. [limit] is clamped to 1..100 and [offset] to at least 0.
     */
    fun list(limit: Int = 20, offset: Int = 0): Endpoint = Endpoint(
        method = HttpMethod.GET,
        path = "/api/user/feedback",
        query = listOf(
            QueryItem("limit", limit.coerceIn(1, 100).toString()),
            QueryItem("offset", offset.coerceAtLeast(0).toString()),
        ),
    )

    /**
     * `GET /api/user/feedback/{id}`. The id passes through ApiPath.encodePathComponent before it
     * goes into the path. This endpoint is marked cacheable; list does not set that flag.
     */
    fun detail(id: String): Endpoint = Endpoint(
        method = HttpMethod.GET,
        path = "/api/user/feedback/${ApiPath.encodePathComponent(id)}",
        cacheable = true,
    )

    /** `GET /api/user/feedback/{id}/screenshot`. */
    internal fun screenshot(id: String): Endpoint = Endpoint(
        method = HttpMethod.GET,
        path = "/api/user/feedback/${ApiPath.encodePathComponent(id)}/screenshot",
        cacheable = true,
    )
}
