/*
 * Builds Endpoint values for schedule items and for completion statistics. Reads can be bounded by
 * optional start and end strings. Create sends a batch of items, while update and delete address a
 * single item by its encoded id and set redactPath.
 */
package ai.ralvolia.network.endpoints

import ai.ralvolia.network.ApiPath
import ai.ralvolia.network.Endpoint
import ai.ralvolia.network.HttpMethod
import ai.ralvolia.network.JsonBody
import ai.ralvolia.network.QueryItem
import ai.ralvolia.network.models.ScheduleCreateRequest
import ai.ralvolia.network.models.ScheduleItem

/** Schedule CRUD + statistics/completions. */
public object ScheduleApi {
    /**
     * Each bound is added only when it is non-null, so with neither the request has no query; when
     * both are given, start comes before end.
     */
    public fun list(start: String? = null, end: String? = null): Endpoint {
        val query = mutableListOf<QueryItem>()
        if (start != null) query.add(QueryItem("start", start))
        if (end != null) query.add(QueryItem("end", end))
        return Endpoint(HttpMethod.GET, "/api/user/schedule", query = query)
    }

    public fun create(items: List<ScheduleItem>): Endpoint =
        Endpoint(
            HttpMethod.POST,
            "/api/user/schedule",
            body = JsonBody(ScheduleCreateRequest(items), ScheduleCreateRequest.serializer())
        )

    /**
     * The path id is taken from item.id, and the whole item, id included, is sent again as the
     * body.
     */
    public fun update(item: ScheduleItem): Endpoint =
        Endpoint(
            HttpMethod.PUT,
            "/api/user/schedule/${ApiPath.encodePathComponent(item.id)}",
            body = JsonBody(item, ScheduleItem.serializer()),
            redactPath = true
        )

    public fun delete(id: String): Endpoint =
        Endpoint(HttpMethod.DELETE, "/api/user/schedule/${ApiPath.encodePathComponent(id)}", redactPath = true)

    /**
     * This route lives under /api/user/statistics, not /api/user/schedule.
     */
    public fun completions(): Endpoint =
        Endpoint(HttpMethod.GET, "/api/user/statistics/completions")
}
