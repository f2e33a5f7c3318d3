/*
 * Builds Endpoint values for the user recordings API and sends nothing itself. Each function
 * returns an Endpoint that carries the method, the path, an optional query and an optional JSON
 * body. Per-recording routes build their path with the private path helper, and all of them set
 * redactPath; the fixed collection routes do not. Three functions read the same /transcript path
 * in different ways: the whole transcript, paging by offset and limit, and paging by segment.
 */
package ai.ralvolia.network.endpoints

import ai.ralvolia.network.ApiPath
import ai.ralvolia.network.Endpoint
import ai.ralvolia.network.HttpMethod
import ai.ralvolia.network.JsonBody
import ai.ralvolia.network.QueryItem
import ai.ralvolia.network.models.ConfirmRequest
import ai.ralvolia.network.models.PresignRequest
import ai.ralvolia.network.models.RecordingSettingsUpdateRequest
import ai.ralvolia.network.models.TitleUpdateRequest
import ai.ralvolia.network.models.TrackActionItemRequest

/** User recording endpoints. */
public object RecordingApi {
    public fun presign(body: PresignRequest): Endpoint =
        Endpoint(HttpMethod.POST, "/api/user/recordings/presign", body = JsonBody(body, PresignRequest.serializer()))

    public fun confirm(body: ConfirmRequest): Endpoint =
        Endpoint(HttpMethod.POST, "/api/user/recordings/confirm", body = JsonBody(body, ConfirmRequest.serializer()))

    /**
     * The limit is sent as given, with no clamping, unlike the transcript paging functions below.
     */
    public fun list(limit: Int = 50): Endpoint =
        Endpoint(HttpMethod.GET, "/api/user/recordings", query = listOf(QueryItem("limit", limit.toString())))

    public fun deviceUploads(): Endpoint =
        Endpoint(HttpMethod.GET, "/api/user/recordings/uploads")

    public fun transcribe(id: String): Endpoint =
        Endpoint(HttpMethod.POST, path(id, "/transcribe"), redactPath = true)

    public fun resummarize(id: String): Endpoint =
        Endpoint(HttpMethod.POST, path(id, "/resummarize"), redactPath = true)

    public fun startProcessing(id: String): Endpoint =
        Endpoint(HttpMethod.POST, path(id, "/start-processing"), redactPath = true)

    public fun detail(id: String): Endpoint =
        Endpoint(HttpMethod.GET, path(id), redactPath = true)

    public fun transcript(id: String): Endpoint =
        Endpoint(HttpMethod.GET, path(id, "/transcript"), redactPath = true)

    /**
     * A negative offset becomes 0 and a limit below 1 becomes 1. For example, offset -5 with limit
     * 0 produces offset=0 and limit=1.
     */
    public fun transcriptPage(id: String, offset: Int, limit: Int = 4096): Endpoint =
        Endpoint(
            HttpMethod.GET,
            path(id, "/transcript"),
            query = listOf(
                QueryItem("offset", offset.coerceAtLeast(0).toString()),
                QueryItem("limit", limit.coerceAtLeast(1).toString())
            ),
            redactPath = true
        )

    /**
     * Pages segments either by segment offset or by a timestamp in milliseconds. When atMs is
     * given, offset is ignored and is not sent at all.
     */
    public fun transcriptSegmentPage(
        id: String,
        offset: Int,
        limit: Int = 80,
        atMs: Long? = null
    ): Endpoint {
        val query = mutableListOf(QueryItem("segmentLimit", limit.coerceAtLeast(1).toString()))
        if (atMs != null) {
            query.add(QueryItem("atMs", atMs.coerceAtLeast(0).toString()))
        } else {
            // Inserting at index 0 puts segmentOffset ahead of segmentLimit; with atMs the order
            // is segmentLimit, then atMs. For example, offset 10 with the default limit produces
            // segmentOffset=10 and then segmentLimit=80.
            query.add(0, QueryItem("segmentOffset", offset.coerceAtLeast(0).toString()))
        }
        return Endpoint(HttpMethod.GET, path(id, "/transcript"), query = query, redactPath = true)
    }

    public fun file(id: String): Endpoint =
        Endpoint(HttpMethod.GET, path(id, "/file"), redactPath = true)

    public fun settings(): Endpoint =
        Endpoint(HttpMethod.GET, "/api/user/recordings/settings")

    public fun updateSettings(body: RecordingSettingsUpdateRequest): Endpoint =
        Endpoint(
            HttpMethod.PUT,
            "/api/user/recordings/settings",
            body = JsonBody(body, RecordingSettingsUpdateRequest.serializer())
        )

    public fun trackAction(id: String, body: TrackActionItemRequest): Endpoint =
        Endpoint(
            HttpMethod.POST,
            path(id, "/track-action"),
            body = JsonBody(body, TrackActionItemRequest.serializer()),
            redactPath = true
        )

    /**
     * The raw title is wrapped in TitleUpdateRequest, so callers pass a plain string rather than a
     * model.
     */
    public fun updateTitle(id: String, title: String): Endpoint =
        Endpoint(
            HttpMethod.PUT,
            path(id, "/title"),
            body = JsonBody(TitleUpdateRequest(title), TitleUpdateRequest.serializer()),
            redactPath = true
        )

    public fun delete(id: String): Endpoint =
        Endpoint(HttpMethod.DELETE, path(id), redactPath = true)

    /**
     * The id goes through ApiPath.encodePathComponent before it is spliced in. The empty default
     * suffix gives the bare recording path that detail and delete use, so every suffix must begin
     * with "/".
     */
    private fun path(id: String, suffix: String = ""): String =
        "/api/user/recordings/${ApiPath.encodePathComponent(id)}$suffix"
}
