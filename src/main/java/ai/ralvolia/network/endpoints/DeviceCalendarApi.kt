/*
 * Builds two Endpoints on the same device-events path: PUT sends a whole DeviceCalendarUpload, and
 * DELETE sends no body.
 */
package ai.ralvolia.network.endpoints

import ai.ralvolia.network.Endpoint
import ai.ralvolia.network.HttpMethod
import ai.ralvolia.network.JsonBody
import ai.ralvolia.network.models.DeviceCalendarUpload

/** 设备日历事件：`PUT/DELETE /api/user/calendar/device-events`。 */
object DeviceCalendarApi {
    /**
     * Sends the entire upload in a single PUT body.
     */
    fun replace(upload: DeviceCalendarUpload): Endpoint =
        Endpoint(
            method = HttpMethod.PUT,
            path = "/api/user/calendar/device-events",
            body = JsonBody(upload, DeviceCalendarUpload.serializer()),
        )

    fun clear(): Endpoint =
        Endpoint(method = HttpMethod.DELETE, path = "/api/user/calendar/device-events")
}
