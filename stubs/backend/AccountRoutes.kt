// Stand-in for the app's HTTP backend: notifications with read state, feedback (multipart with a
// screenshot, idempotent on its client id), Google Calendar status/selection (Google itself can't
// be had: its consent page is served here and answers with the app's return link), the phone
// calendar upload, integration pairing and agent pairing/binding (the external connector's and
// agent's side come through BackendStandIn.seedIntegrationPairing / redeemAgentCode).
package ai.ralvolia.stubs.backend

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.time.Instant

private const val SCREENSHOT_LIMIT = 5 shl 20
private const val PAIRING_TTL_SECONDS = 600L

private fun notificationJson(n: Notification) = obj(
    "id" to n.id, "title" to n.title, "content" to n.content, "category" to "system", "status" to "delivered",
    "important" to false, "createdAt" to iso(n.createdAt), "deliveredAt" to iso(n.createdAt), "readAt" to n.readAt?.let { iso(it) },
)

private fun Account.unread() = notifications.values.count { it.readAt == null }

// Google's side is the account's schedule itself, so no change waits to reach it (pendingChanges 0).
private fun googleJson(a: Account): JsonObject {
    val g = a.google
    val active = g.status == "active"
    return obj(
        "available" to true, "status" to g.status, "email" to g.email, "calendarName" to "ralvolia",
        "lastSyncedAt" to if (active) iso(g.connectedAt!!) else "", "lastError" to "", "pendingChanges" to 0,
        "mode" to if (active) "two_way" else "", "scopeUpgradeRequired" to false,
        "selectedCalendars" to if (active) g.selected.size else 0,
        "readOnlyItems" to a.schedule.values.count { it.str("source") == "google" && it.bool("readOnly") == true },
    )
}

// The connected Google account's calendars: its primary one and the app's own.
private fun calendarsJson(a: Account) = obj("calendars" to listOf(
    obj("id" to "primary", "name" to a.google.email, "color" to "#4285f4", "primary" to true, "accessRole" to "owner",
        "readOnly" to false, "selected" to ("primary" in a.google.selected)),
    obj("id" to "ralvolia", "name" to "ralvolia", "color" to "#0b8043", "primary" to false, "accessRole" to "owner",
        "readOnly" to false, "selected" to ("ralvolia" in a.google.selected)),
))

private fun pairingJson(p: IntegrationPairing) = obj(
    "status" to p.status, "client" to p.client, "mode" to p.mode, "display_code" to p.displayCode,
    "expires_at" to iso(p.expiresAt), "connection_id" to p.connectionId,
)

private val AGENT_GUIDES = listOf(
    obj("type" to "mcp", "label" to "MCP client", "prompt" to "Connect to Ralvolia with the pairing code {{code}}."),
)

internal fun accountRoutes(r: Routes) {
    val s = BackendStandIn.state

    // ---- notifications ----

    r.get("/api/user/notifications") { call ->
        val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 200) ?: 50
        val a = call.account
        obj("notifications" to a.notifications.values.reversed().take(limit).map { notificationJson(it) }, "unreadCount" to a.unread())
    }

    r.get("/api/user/notifications/unread-count") { call -> obj("unreadCount" to call.account.unread()) }

    r.post("/api/user/notifications/item/{id}/read") { call ->
        val n = call.account.notifications[call.param("id")] ?: notFound("notification")
        if (n.readAt == null) n.readAt = now()
        obj("ok" to true)
    }

    r.post("/api/user/notifications/read-all") { call ->
        val unread = call.account.notifications.values.filter { it.readAt == null }
        unread.forEach { it.readAt = now() }
        obj("ok" to true, "read" to unread.size)
    }

    // ---- feedback ----

    r.post("/api/user/feedback") { call ->
        val a = call.account
        val parts = call.parts()
        val metadata = try {
            Json.parseToJsonElement(parts["metadata"]?.data?.decodeToString() ?: "").jsonObject
        } catch (e: Exception) {
            fail(400, "feedback_invalid", "the metadata part is missing or not JSON")
        }
        val clientId = metadata.str("client_report_id")?.lowercase() ?: fail(400, "feedback_invalid", "client_report_id is required")
        val description = metadata.str("description")?.trim().orEmpty()
        if (description.isEmpty() || description.codePointCount(0, description.length) > 4000) {
            fail(400, "feedback_invalid", "the description must have 1 to 4000 characters")
        }
        val screenshot = parts["screenshot"]
        if (screenshot != null && (screenshot.data.size > SCREENSHOT_LIMIT || screenshot.contentType !in setOf("image/png", "image/jpeg"))) {
            fail(413, "feedback_invalid", "the screenshot must be a PNG or JPEG of at most 5 MiB")
        }
        a.feedback[clientId]?.let { existing ->
            if (existing.metadata.str("description")?.trim() != description) fail(409, "feedback_conflict", "this report was sent with other content")
            return@post obj("report" to existing.report)
        }
        val stamp = iso(now())
        val report = obj(
            "id" to s.newId("fb"), "report_number" to "FB-%05d".format(a.feedback.size + 1), "client_report_id" to clientId,
            "description" to description, "status" to "new", "created_at" to stamp, "updated_at" to stamp,
            "has_screenshot" to (screenshot != null), "diagnostics" to metadata["diagnostics"],
            "share_account_info" to metadata.bool("share_account_info"),
        )
        a.feedback[clientId] = FeedbackEntry(report, screenshot, metadata)
        Reply.json(obj("report" to report), 201)
    }

    r.get("/api/user/feedback") { call ->
        val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val offset = call.query["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val all = call.account.feedback.values.reversed()
        obj("reports" to all.drop(offset).take(limit).map { it.report }, "total" to all.size)
    }

    fun report(call: Call) = call.account.feedback.values.firstOrNull { it.report.str("id") == call.param("id") } ?: notFound("report")

    r.get("/api/user/feedback/{id}") { call -> obj("report" to report(call).report) }

    r.get("/api/user/feedback/{id}/screenshot") { call ->
        val shot = report(call).screenshot ?: notFound("screenshot")
        Reply(200, shot.data, shot.contentType ?: "image/png")
    }

    // ---- Google Calendar ----

    val google = "/api/user/integrations/google-calendar"

    r.get(google) { call -> googleJson(call.account) }

    r.post("$google/connect") { call ->
        val a = call.account
        a.google.state = s.hex(16)
        val expires = now().plusSeconds(600)
        obj("authorizationUrl" to "${BackendStandIn.BASE_URL}/oauth/google/consent?state=${a.google.state}", "expiresAt" to iso(expires))
    }

    // Google's consent page (granted at once), returning to the app's link.
    r.get("/oauth/google/consent", auth = false) { call ->
        val state = call.query["state"]
        val a = s.accounts.values.firstOrNull { state != null && it.google.state == state }
        // Real Google OAuth redirects back with an authorization code that the backend must
        // exchange for tokens; here a matching state alone marks the connection active, and the
        // redirect goes straight to the app link.
        val target = if (a == null) {
            "ralvolia://integrations/google-calendar?result=error&reason=invalid_state"
        } else {
            a.google.state = null
            a.google.status = "active"
            // Takes the app account's own address as the Google email; with real Google, the
            // connected account is whichever Google user consented, and its address need not
            // match.
            a.google.email = a.email
            a.google.connectedAt = now()
            "ralvolia://integrations/google-calendar?result=ok"
        }
        Reply(302, ByteArray(0), null).also { it.headers["Location"] = target }
    }

    r.delete(google) { call ->
        val g = call.account.google
        g.status = "not_connected"
        g.email = ""
        g.connectedAt = null
        g.selected = setOf("primary")
        if (call.query["deleteCalendar"] == "true") call.account.schedule.values.removeIf { it.str("source") == "google" }
        obj("ok" to true)
    }

    r.get("$google/calendars") { call ->
        if (call.account.google.status != "active") fail(409, "not_connected", "Google Calendar is not connected")
        calendarsJson(call.account)
    }

    r.put("$google/calendars") { call ->
        val a = call.account
        if (a.google.status != "active") fail(409, "not_connected", "Google Calendar is not connected")
        val selected = call.json().strings("selected") ?: badRequest("selected is required")
        if (selected.any { it !in setOf("primary", "ralvolia") }) notFound("calendar")
        a.google.selected = selected.toSet()
        calendarsJson(a)
    }

    // ---- phone calendar ----

    r.put("/api/user/calendar/device-events") { call ->
        val body = call.json()
        val start = body.required("rangeStart")
        val end = body.required("rangeEnd")
        if (end < start) badRequest("rangeEnd is before rangeStart")
        if (body.objects("events").size > 200) badRequest("at most 200 events")
        call.account.deviceCalendar = body
        obj("ok" to true)
    }

    r.delete("/api/user/calendar/device-events") { call ->
        call.account.deviceCalendar = null
        obj("ok" to true)
    }

    // ---- integration pairing (QR from a connector) ----

    fun pairing(call: Call): Pair<IntegrationPairing, JsonObject> {
        val body = call.json()
        val p = s.integrationPairings[body.required("scan_code").lowercase()] ?: notFound("pairing")
        if (now().isAfter(p.expiresAt) || p.status !in setOf("scanned", "approved", "denied")) fail(410, "gone", "this pairing is closed")
        return p to body
    }

    r.post("/api/user/integration-pairing/preview") { call -> pairingJson(pairing(call).first) }

    r.post("/api/user/integration-pairing/decision") { call ->
        val (p, body) = pairing(call)
        if (p.status != "scanned") fail(410, "gone", "this pairing is already decided")
        when (body.str("decision")) {
            "approve" -> {
                p.status = "approved"
                p.connectionId = s.newId("conn")
            }
            "deny" -> p.status = "denied"
            else -> badRequest("decision is approve or deny")
        }
        pairingJson(p)
    }

    // ---- agent binding and pairing ----

    r.get("/api/user/agent") { call ->
        val ag = call.account.agent
        obj(
            "bound" to ag.credentials.isNotEmpty(),
            "activeHost" to ag.activeHost,
            "summaryHost" to ag.summaryHost,
            "hosts" to ag.credentials.mapValues { (_, c) ->
                obj("bound" to true, "presence" to obj("bound" to true, "online" to false, "onlineReason" to "no_subscriber", "sseSubscribers" to 0), "credential" to c)
            },
            "agentGuides" to AGENT_GUIDES,
            "agentDefaultType" to "mcp",
            "credential" to ag.activeHost?.let { ag.credentials[it] },
        )
    }

    r.delete("/api/user/agent") { call ->
        val ag = call.account.agent
        val host = call.query["host"]
        if (host == null) ag.credentials.clear() else ag.credentials.remove(host) ?: notFound("host")
        if (ag.activeHost !in ag.credentials) ag.activeHost = ag.credentials.keys.firstOrNull()
        if (ag.summaryHost !in ag.credentials) ag.summaryHost = null
        obj("ok" to true, "host" to host)
    }

    for (which in listOf("active-host", "summary-host")) {
        r.post("/api/user/agent/$which") { call ->
            val ag = call.account.agent
            val host = call.json().required("host")
            if (host !in ag.credentials) notFound("host")
            if (which == "active-host") ag.activeHost = host else ag.summaryHost = host
            obj("ok" to true)
        }
    }

    r.post("/api/user/agent/pair/start") { call ->
        val ag = call.account.agent
        ag.pairings.values.filter { it.status == "pending" }.forEach { it.status = "cancelled" }
        val p = AgentPairing(s.newId("pair"), s.hex(4).uppercase(), s.hex(24), now().plusSeconds(PAIRING_TTL_SECONDS))
        ag.pairings[p.id] = p
        obj(
            "pairingId" to p.id, "code" to p.code, "sessionToken" to p.sessionToken, "expiresAt" to p.expiresAt.epochSecond,
            "expiresIn" to PAIRING_TTL_SECONDS, "agentGuides" to AGENT_GUIDES, "agentDefaultType" to "mcp",
        )
    }

    r.get("/api/user/agent/pair/session") { call ->
        val token = call.header("X-Agent-Pair-Session")
        val p = call.account.agent.pairings.values.firstOrNull { it.sessionToken == token } ?: notFound("pairing")
        if (p.status == "pending" && now().isAfter(p.expiresAt)) p.status = "expired"
        val claimed = call.account.agent.credentials.values.firstOrNull { it.str("id") == p.id }
        obj(
            "pairingId" to p.id, "status" to p.status, "expiresAt" to p.expiresAt.epochSecond, "code" to p.code,
            "credential" to claimed, "claimedBy" to claimed?.str("displayName"), "claimedAt" to claimed?.long("createdAt"),
        )
    }

    r.delete("/api/user/agent/pair/{id}") { call ->
        val p = call.account.agent.pairings[call.param("id")] ?: notFound("pairing")
        if (p.status == "pending") p.status = "cancelled"
        obj("ok" to true)
    }

    r.post("/api/user/agent/rotate") { call ->
        val ag = call.account.agent
        val host = ag.activeHost ?: notFound("host")
        val rotated = JsonObject(ag.credentials.getValue(host) + ("tokenPrefix" to s.hex(4).toJson()))
        ag.credentials[host] = rotated
        obj("ok" to true, "credential" to rotated)
    }
}

/** The connector's side of integration pairing: a QR code for [client] is scanned; returns the scan code. */
fun BackendStandIn.seedIntegrationPairing(client: String = "Obsidian", mode: String = "summary"): String = synchronized(state) {
    val code = state.hex(32)
    state.integrationPairings[code] = IntegrationPairing(code, client, mode, code.take(6).uppercase(), now().plusSeconds(PAIRING_TTL_SECONDS))
    code
}

/** The agent's side of agent pairing: it redeems [code] for [host]; false when no pending pairing has it. */
fun BackendStandIn.redeemAgentCode(code: String, host: String, displayName: String = host): Boolean = synchronized(state) {
    for (a in state.accounts.values) {
        val p = a.agent.pairings.values.firstOrNull { it.code == code && it.status == "pending" && Instant.now().isBefore(it.expiresAt) } ?: continue
        p.status = "consumed"
        a.agent.credentials[host] = obj(
            "id" to p.id, "host" to host, "displayName" to displayName, "agentHint" to "mcp", "tokenPrefix" to state.hex(4),
            "scopes" to listOf("recordings:read", "summaries:read"), "createdAt" to now().epochSecond,
        )
        if (a.agent.activeHost == null) a.agent.activeHost = host
        return@synchronized true
    }
    false
}
