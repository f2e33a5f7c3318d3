/*
 * Builds Endpoint descriptions for the /api/user/devices routes. Calls that act on one device pass
 * its id through the private path helper, which encodes the id with ApiPath.encodePathComponent
 * and appends a fixed suffix. Every per-device call sets isModification = true, including the GET
 * calls releasePreview and manageSecret; list and bind do not set it. No call here sets
 * attachAuth.
 */
package ai.ralvolia.network.endpoints

import ai.ralvolia.network.ApiPath
import ai.ralvolia.network.Endpoint
import ai.ralvolia.network.HttpMethod
import ai.ralvolia.network.JsonBody
import ai.ralvolia.network.models.BindDeviceRequest
import ai.ralvolia.network.models.DeviceReleaseActionRequest
import ai.ralvolia.network.models.DeviceReleaseMode
import ai.ralvolia.network.models.DeviceReleaseStartRequest
import ai.ralvolia.network.models.DeviceUpdateRequest

/** 设备归属：`/api/user/devices...`（列表 / 绑定 / 改名 / 解绑 / 释放 / 管理密钥）。 */
object DeviceApi {
    /**
     * Uses the collection path directly with no id, body or isModification flag.
     */
    fun list(): Endpoint =
        Endpoint(method = HttpMethod.GET, path = "/api/user/devices")

    /**
     * The bind code travels in the JSON body, not in the path. This call posts to a fixed path
     * rather than going through path(), and it does not set isModification.
     */
    fun bind(code: String): Endpoint =
        Endpoint(
            method = HttpMethod.POST,
            path = "/api/user/devices/bind",
            body = JsonBody(BindDeviceRequest(code = code), BindDeviceRequest.serializer()),
        )

    /**
     * Uses path() with the empty default suffix, so it targets the bare device path; the body
     * holds only the new name.
     */
    fun update(deviceId: String, name: String): Endpoint =
        Endpoint(
            method = HttpMethod.PATCH,
            path = path(deviceId),
            body = JsonBody(DeviceUpdateRequest(name = name), DeviceUpdateRequest.serializer()),
            isModification = true,
        )

    /**
     * DELETE on the device path plus "/unbind", with no body.
     */
    fun unbind(deviceId: String): Endpoint =
        Endpoint(method = HttpMethod.DELETE, path = path(deviceId, "/unbind"), isModification = true)

    /** 释放预览。 */
    fun releasePreview(deviceId: String): Endpoint =
        Endpoint(method = HttpMethod.GET, path = path(deviceId, "/release"), isModification = true)

    /** 开始释放。 */
    fun beginRelease(
        deviceId: String,
        mode: DeviceReleaseMode,
        confirmLoss: Boolean = false,
        confirmOffline: Boolean = false,
    ): Endpoint =
        Endpoint(
            method = HttpMethod.POST,
            path = path(deviceId, "/release"),
            body = JsonBody(
                DeviceReleaseStartRequest(mode = mode, confirmUnuploadedLoss = confirmLoss, confirmOfflineRelease = confirmOffline),
                DeviceReleaseStartRequest.serializer(),
            ),
            isModification = true,
        )

    /** 对释放任务执行动作。 */
    fun releaseAction(deviceId: String, taskId: String, action: String): Endpoint =
        Endpoint(
            method = HttpMethod.POST,
            path = path(deviceId, "/release/actions"),
            body = JsonBody(
                DeviceReleaseActionRequest(taskId = taskId, action = action),
                DeviceReleaseActionRequest.serializer(),
            ),
            isModification = true,
        )

    /** 获取设备管理密钥。 */
    fun manageSecret(deviceId: String): Endpoint =
        Endpoint(method = HttpMethod.GET, path = path(deviceId, "/manage-secret"), isModification = true)

    /**
     * Only the id is encoded; the suffix is appended raw, so it must begin with "/". For example,
     * path("abc", "/release") gives "/api/user/devices/" + encoded "abc" + "/release", and the
     * default "" gives the bare device path.
     */
    private fun path(id: String, suffix: String = ""): String =
        "/api/user/devices/${ApiPath.encodePathComponent(id)}$suffix"
}
