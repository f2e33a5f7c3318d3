// Stand-in for the app's HTTP backend: devices, device release tasks and onboarding sessions.
// The recorder device can't be had here: its side (reporting in with the onboarding token, going
// offline) comes through BackendStandIn.deviceReportsIn / seedDevice. Timed steps last
// BackendStandIn.stageMillis each and advance when read.
package ai.ralvolia.stubs.backend

import java.time.Duration
import java.time.Instant
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

private const val ONBOARDING_TTL_SECONDS = 600L

private fun elapsedStages(since: Instant): Long {
    val stage = BackendStandIn.stageMillis
    val ms = Duration.between(since, now()).toMillis()
    return if (stage <= 0) Long.MAX_VALUE else ms / stage
}

fun Account.boundDevices() = devices.values.filter { it.release?.state != "completed" }

private fun Account.device(id: String): Device = devices[id]?.takeIf { it.release?.state != "completed" } ?: notFound("device")

private fun deviceJson(d: Device) = obj(
    "id" to d.id,
    "deviceUid" to d.deviceUid,
    "macAddress" to d.macAddress,
    "name" to d.name,
    "model" to d.model,
    "firmwareVersion" to d.firmwareVersion,
    "status" to if (d.online) "online" else "offline",
    "createdAt" to iso(d.createdAt),
    "lastSeenAt" to iso(d.lastSeenAt),
)

// syncing (upload_then_clear only) -> clearing -> completed; an offline device can't sync.
private fun advance(device: Device) {
    val task = device.release ?: return
    if (task.state in setOf("completed", "cancelled", "failed")) return
    val stages = elapsedStages(task.startedAt)
    val before = task.state
    when (task.mode) {
        "upload_then_clear" -> when {
            !device.online -> { task.state = "failed"; task.reason = "upload_failed" }
            stages < 1 -> task.state = "syncing"
            stages < 2 -> task.state = "clearing"
            else -> task.state = "completed"
        }
        "clear" -> task.state = if (stages < 1) "clearing" else "completed"
        else -> task.state = "completed"
    }
    task.stage = task.state
    if (task.state == "clearing" || (task.state == "completed" && task.mode != "offline")) task.clearStarted = true
    if (task.state != before) {
        task.epoch++
        task.updatedAt = now()
    }
}

private fun active(task: ReleaseTask?) = task != null && task.state !in setOf("completed", "cancelled", "failed")

private fun taskJson(device: Device, t: ReleaseTask) = obj(
    "id" to t.id,
    "deviceId" to device.id,
    "mode" to t.mode,
    "state" to t.state,
    "stage" to t.stage,
    "epoch" to t.epoch,
    "reason" to t.reason,
    "clearStarted" to t.clearStarted,
    "createdAt" to iso(t.createdAt),
    "updatedAt" to iso(t.updatedAt),
    "deviceCleanup" to if (t.mode == "offline" && t.state == "completed") "pending" else null,
)

private fun onboardingJson(s: OnboardingSession) = obj(
    "sessionId" to s.id,
    "status" to s.status,
    "deviceId" to s.deviceId,
    "deviceName" to s.deviceName,
    "reason" to s.reason,
    "expiresAt" to s.expiresAt.epochSecond,
    "updatedAt" to s.updatedAt.epochSecond,
    "claimedAt" to s.claimedAt?.epochSecond,
    "boundAt" to s.boundAt?.epochSecond,
    "deviceUid" to s.deviceUid,
    "macAddress" to s.macAddress,
    "model" to s.model,
    "firmwareVersion" to s.firmwareVersion,
)

internal fun deviceRoutes(r: Routes) {
    val s = BackendStandIn.state

    r.get("/api/user/devices") { call -> obj("devices" to call.account.boundDevices().map { deviceJson(it) }) }

    // A bind code is the device's 8-character code, for a device no account holds yet.
    r.post("/api/user/devices/bind") { call ->
        val code = call.json().required("code").uppercase()
        if (s.accounts.values.any { a -> a.boundDevices().any { it.code == code } }) fail(409, "already_bound", "this device is bound to an account")
        val device = s.bindDevice(call.account, code, "Ralvolia $code", bleName = null)
        obj("message" to "bound", "deviceId" to device.id, "deviceToken" to device.secret)
    }

    r.patch("/api/user/devices/{id}") { call ->
        val device = call.account.device(call.param("id"))
        device.name = call.json().required("name").trim()
        obj("message" to "renamed", "deviceId" to device.id, "name" to device.name)
    }

    r.delete("/api/user/devices/{id}/unbind") { call ->
        call.account.devices.remove(call.account.device(call.param("id")).id)
        obj("ok" to true)
    }

    r.get("/api/user/devices/{id}/manage-secret") { call ->
        val device = call.account.device(call.param("id"))
        obj("deviceId" to device.id, "deviceToken" to device.secret)
    }

    r.get("/api/user/devices/{id}/release") { call ->
        val device = call.account.devices[call.param("id")] ?: notFound("device")
        advance(device)
        val task = device.release
        val busy = active(task)
        obj(
            "task" to task?.let { taskJson(device, it) },
            "inventory" to obj(
                "known" to device.online,
                "pendingCount" to call.account.deviceUploads.size,
                "pendingSeconds" to 0,
                "seenAt" to iso(device.lastSeenAt),
            ),
            "supported" to true,
            "firmwareSupport" to "supported",
            "connection" to if (device.online) "online" else "offline",
            "canRequest" to (device.online && !busy),
            "requestBlockReason" to when {
                busy -> "task_in_progress"
                !device.online -> "device_offline"
                else -> null
            },
            "canRequestOffline" to (!device.online && !busy),
            "offlineBlockReason" to when {
                busy -> "task_in_progress"
                device.online -> "device_online"
                else -> null
            },
        )
    }

    r.post("/api/user/devices/{id}/release") { call ->
        val device = call.account.device(call.param("id"))
        val body = call.json()
        val mode = body.str("mode") ?: badRequest("mode is required")
        advance(device)
        if (active(device.release)) fail(409, "task_in_progress", "a release is already running")
        when (mode) {
            "offline" -> {
                if (device.online) fail(409, "device_online", "the device is online")
                if (body.bool("confirmOfflineRelease") != true) badRequest("confirmOfflineRelease is required")
            }
            "upload_then_clear", "clear" -> {
                if (!device.online) fail(409, "device_offline", "the device is offline")
                if (mode == "clear" && call.account.deviceUploads.isNotEmpty() && body.bool("confirmUnuploadedLoss") != true) {
                    fail(409, "confirmation_required", "recordings not uploaded would be lost")
                }
            }
            else -> badRequest("unknown mode $mode")
        }
        device.release = ReleaseTask(s.newId("rel"), mode, now())
        advance(device)
        obj("task" to taskJson(device, device.release!!))
    }

    r.post("/api/user/devices/{id}/release/actions") { call ->
        val device = call.account.device(call.param("id"))
        val body = call.json()
        advance(device)
        val task = device.release?.takeIf { it.id == body.str("taskId") } ?: fail(409, "state_changed", "the task has changed")
        when (body.str("action")) {
            "cancel" -> {
                if (task.clearStarted || !active(task)) fail(409, "state_changed", "the task can't be cancelled now")
                task.state = "cancelled"
                task.stage = "cancelled"
            }
            "retry" -> {
                if (task.state != "failed") fail(409, "state_changed", "only a failed task can be retried")
                task.reason = null
                task.startedAt = now()
                task.state = "waiting"
                advance(device)
            }
            else -> badRequest("unknown action")
        }
        task.epoch++
        task.updatedAt = now()
        obj("task" to taskJson(device, task))
    }

    // ---- onboarding ----

    r.post("/api/user/onboarding/session/start") { call ->
        val name = call.json().required("deviceName")
        val other = s.accounts.values.firstOrNull { a ->
            a !== call.account && a.boundDevices().any { it.bleName == name || it.deviceUid == name }
        }
        if (other != null) fail(409, "owned_by_other", "this device is bound to another account")
        val session = OnboardingSession(s.newId("onb"), call.account, name, s.hex(24), now().plusSeconds(ONBOARDING_TTL_SECONDS))
        s.onboarding[session.id] = session
        obj(
            "sessionId" to session.id,
            "onboardingToken" to session.token,
            "expiresIn" to ONBOARDING_TTL_SECONDS,
            "expiresAt" to session.expiresAt.epochSecond,
        )
    }

    // pending -> device_online (the device reported in) -> bound one stage later.
    r.get("/api/user/onboarding/session/{id}") { call ->
        val session = s.onboarding[call.param("id")]?.takeIf { it.account === call.account } ?: notFound("session")
        if (session.status == "pending" && now().isAfter(session.expiresAt)) {
            session.status = "failed"
            session.reason = "expired"
        }
        val claimed = session.claimedAt
        if (session.status == "device_online" && claimed != null && elapsedStages(claimed) >= 1) {
            val uid = session.deviceUid!!
            val owner = s.owner(uid)
            if (owner != null && owner !== call.account) {
                session.status = "failed"
                session.reason = "owned_by_other"
            } else {
                val device = call.account.boundDevices().firstOrNull { it.deviceUid == uid }
                    ?: s.bindDevice(call.account, uid, session.deviceName, session.deviceName, session.macAddress.orEmpty(), session.model ?: "R1", session.firmwareVersion ?: "1.0.0", session.secret)
                device.lastSeenAt = now()
                session.deviceId = device.id
                session.status = "bound"
                session.boundAt = now()
            }
            session.updatedAt = now()
        }
        onboardingJson(session)
    }

    r.get("/api/user/onboarding/device-state") { call ->
        val code = call.query["code"]?.uppercase() ?: badRequest("code is required")
        val owner = s.accounts.values.firstOrNull { a -> a.boundDevices().any { it.code == code } }
        obj("state" to when {
            owner == null -> "available"
            owner === call.account -> "owned_by_you"
            else -> "owned_by_other"
        })
    }

    // The proof the device checks: HMAC-SHA256 over the nonce with the device's secret (the
    // deviceToken of manage-secret), lowercase hex, 64 characters.
    r.post("/api/user/onboarding/wifi-proof") { call ->
        val body = call.json()
        val code = body.required("code").uppercase()
        val nonce = body.required("nonce")
        val owner = s.accounts.values.firstOrNull { a -> a.boundDevices().any { it.code == code } } ?: notFound("device")
        if (owner !== call.account) fail(403, "forbidden", "this device belongs to another account")
        val device = owner.boundDevices().first { it.code == code }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(device.secret.toByteArray(), "HmacSHA256"))
        obj("proof" to mac.doFinal(nonce.lowercase().toByteArray()).joinToString("") { "%02x".format(it) })
    }
}
