/*
 * Builds Endpoint descriptions for the /api/user/exports routes. Calls on a single export encode
 * its id through the private path helper and set isModification = true. create and list use the
 * collection path and do not set that flag.
 */
package ai.ralvolia.network.endpoints

import ai.ralvolia.network.ApiPath
import ai.ralvolia.network.Endpoint
import ai.ralvolia.network.HttpMethod
import ai.ralvolia.network.JsonBody
import ai.ralvolia.network.models.ExportCreateRequest

/** 导出任务：`/api/user/exports...`（创建 / 列表 / 详情 / 取消 / 下载票 / 文件）。 */
object ExportApi {
    fun create(body: ExportCreateRequest): Endpoint =
        Endpoint(
            method = HttpMethod.POST,
            path = "/api/user/exports",
            body = JsonBody(body, ExportCreateRequest.serializer()),
        )

    fun list(): Endpoint =
        Endpoint(method = HttpMethod.GET, path = "/api/user/exports")

    /**
     * GET on the bare export path; cancel uses the same path with DELETE.
     */
    fun detail(id: String): Endpoint =
        Endpoint(method = HttpMethod.GET, path = path(id), isModification = true)

    fun cancel(id: String): Endpoint =
        Endpoint(method = HttpMethod.DELETE, path = path(id), isModification = true)

    fun downloadTicket(id: String): Endpoint =
        Endpoint(method = HttpMethod.POST, path = path(id, "/download-ticket"), isModification = true)

    fun file(id: String): Endpoint =
        Endpoint(method = HttpMethod.GET, path = path(id, "/file"), isModification = true)

    /**
     * Encodes only the id; the suffix is appended raw, and the default "" gives the bare export
     * path.
     */
    private fun path(id: String, suffix: String = ""): String =
        "/api/user/exports/${ApiPath.encodePathComponent(id)}$suffix"
}
