// Stand-in for the app's HTTP backend: recordings (list, device uploads, detail, transcript pages,
// audio with Range, processing, settings, folders and marks, action-item tracking), exports with
// download tickets and ZIP files, and the quota. Recordings come from the device (test hook
// BackendStandIn.seedRecording). Transcription and summary run as timed stages
// (BackendStandIn.stageMillis each) whose results come from ModelStandIns.kt.
package ai.ralvolia.stubs.backend

import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

private fun stages(since: Instant): Long {
    val stage = BackendStandIn.stageMillis
    return if (stage <= 0) Long.MAX_VALUE else Duration.between(since, now()).toMillis() / stage
}

private fun Account.transcribedSeconds() =
    recordings.values.filter { it.transcriptStartedAt != null }.sumOf { it.durationSeconds }

fun startTranscription(account: Account, r: Recording) {
    if (account.transcribedSeconds() + r.durationSeconds > TRANSCRIPTION_LIMIT_SECONDS) {
        fail(402, "transcription_quota_exceeded", "the transcription quota is used up")
    }
    r.transcriptState = "pending"
    r.transcriptStartedAt = now()
    r.processingTaskId = BackendStandIn.state.newId("task")
    r.manualStartRequired = false
    r.transcript = null
    r.summaryState = null
    r.summary = null
}

private fun startSummary(r: Recording, at: Instant) {
    r.summaryState = "pending"
    r.summaryStartedAt = at
}

// pending -> processing -> completed, then the summary: pending -> generating -> completed.
fun advance(a: Account, r: Recording) {
    val started = r.transcriptStartedAt
    if (started != null && r.transcriptState in setOf("pending", "processing")) {
        val n = stages(started)
        if (n >= 2) {
            r.transcript = standInTranscript(r)
            r.transcriptState = "completed"
            r.completedAt = now()
            val notification = Notification(BackendStandIn.state.newId("ntf"), "Transcript ready", r.title, now())
            a.notifications[notification.id] = notification
            startSummary(r, if (BackendStandIn.stageMillis <= 0) now() else started.plusMillis(2 * BackendStandIn.stageMillis))
        } else if (n >= 1) r.transcriptState = "processing"
    }
    val summaryStarted = r.summaryStartedAt
    if (summaryStarted != null && r.summaryState in setOf("pending", "generating")) {
        val n = stages(summaryStarted)
        if (n >= 2) {
            r.summary = standInSummary(r, r.transcript!!)
            a.spendAiTokens(r.transcript!!.text, r.summary!!.text)
            r.summaryState = "completed"
            r.summaryAt = now()
        } else if (n >= 1) r.summaryState = "generating"
    }
}

fun quotaJson(a: Account): Any {
    val stored = a.recordings.values.sumOf { it.audio.size.toLong() }
    val used = a.transcribedSeconds()
    val tokens = a.aiTokens.sumOf { it.second }
    val zone = ZoneId.of(a.timeZone)
    val date = LocalDate.now(zone)
    val today = a.aiTokens.filter { it.first.atZone(zone).toLocalDate() == date }.sumOf { it.second }
    return obj(
        "groupCode" to "standard",
        "groupName" to "Standard",
        "storageUsedBytes" to stored,
        "storageLimitBytes" to STORAGE_LIMIT_BYTES,
        "storageRemainingBytes" to (STORAGE_LIMIT_BYTES - stored).coerceAtLeast(0),
        "transcriptionUsedSeconds" to used,
        "transcriptionLimitSeconds" to TRANSCRIPTION_LIMIT_SECONDS,
        "transcriptionRemainingSeconds" to (TRANSCRIPTION_LIMIT_SECONDS - used).coerceAtLeast(0.0),
        "transcriptionTotalUsedSeconds" to used,
        "aiTokenUsedTokens" to tokens,
        "aiTokenLimitTokens" to AI_TOKEN_LIMIT,
        "aiTokenRemainingTokens" to (AI_TOKEN_LIMIT - tokens).coerceAtLeast(0),
        "aiTokenDailyUsedTokens" to today,
        "aiTokenDailyLimitTokens" to AI_TOKEN_DAILY_LIMIT,
        "aiTokenDailyRemainingTokens" to (AI_TOKEN_DAILY_LIMIT - today).coerceAtLeast(0),
    )
}

private fun sourceJson(r: Recording) =
    obj("type" to "device", "name" to r.deviceName, "label" to r.deviceName, "deviceId" to r.deviceId)

private fun processingJson(r: Recording) = arrayOf(
    "manualStartRequired" to r.manualStartRequired,
    "manualStartReason" to if (r.manualStartRequired) "duration_threshold" else null,
    "processingPolicy" to if (r.durationSeconds > MANUAL_START_SECONDS) "manual_long_recording" else "auto",
    "processingTaskId" to r.processingTaskId,
)

private fun listItemJson(a: Account, r: Recording) = obj(
    "id" to r.id,
    "title" to r.title,
    "category" to "recording",
    "source" to sourceJson(r),
    "uploadStatus" to "completed",
    "transcriptState" to r.transcriptState,
    "hasTranscript" to (r.transcript != null),
    "summaryState" to r.summaryState,
    "hasSummary" to (r.summary != null),
    *processingJson(r),
    "durationSeconds" to r.durationSeconds,
    "size" to r.audio.size,
    "speakerCount" to r.transcript?.speakerCount,
    "speakerMapping" to a.speakerMapping.takeIf { r.transcript != null },
    "createdAt" to iso(r.createdAt),
    "completedAt" to r.completedAt?.let { iso(it) },
)

private fun detailJson(a: Account, r: Recording) = obj(
    "ok" to true,
    "id" to r.id,
    "title" to r.title,
    "source" to sourceJson(r),
    "status" to r.transcriptState,
    "transcriptState" to r.transcriptState,
    "text" to r.transcript?.text,
    "speakerMapping" to a.speakerMapping.takeIf { r.transcript != null },
    "speakerCount" to r.transcript?.speakerCount,
    "durationSeconds" to r.durationSeconds,
    "size" to r.audio.size,
    "createdAt" to iso(r.createdAt),
    "completedAt" to r.completedAt?.let { iso(it) },
    "summaryText" to r.summary?.text,
    "summaryState" to r.summaryState,
    *processingJson(r),
    "summaryMeta" to r.summary?.let { s ->
        obj("state" to r.summaryState, "actionItems" to s.actionItems.map { obj("text" to it) }, "mindMap" to s.mindMap)
    },
    "summaryAt" to r.summaryAt?.let { iso(it) },
    "trackedActionItems" to r.trackedActionItems,
)

private fun uploadJson(u: DeviceUpload) = obj(
    "id" to u.id,
    "title" to u.title,
    "category" to "recording",
    "source" to obj("type" to "device"),
    "uploadState" to "uploading",
    "receivedBytes" to u.receivedBytes,
    "totalBytes" to u.totalBytes,
    "progress" to if (u.totalBytes > 0) u.receivedBytes.toDouble() / u.totalBytes else 0.0,
    "createdAt" to iso(u.startedAt),
    "startedAt" to iso(u.startedAt),
    "updatedAt" to iso(u.updatedAt),
)

private fun Account.recording(id: String): Recording = recordings[id]?.also { advance(this, it) } ?: notFound("recording")

// Each recording of an export takes one stage; a recording deleted since fails.
private fun exportJson(a: Account, t: ExportTask): kotlinx.serialization.json.JsonObject {
    val done = if (t.cancelled) 0L else stages(t.createdAt)
    val items = t.recordingIds.mapIndexed { i, id ->
        val status = when {
            t.cancelled && i >= done -> "cancelled"
            i < done && (id in t.failed || a.recordings[id] == null) -> "failed".also { t.failed += id }
            i < done -> "succeeded"
            i == done.toInt() -> "processing"
            else -> "queued"
        }
        obj("recordingId" to id, "status" to status, "errorCode" to if (status == "failed") "recording_missing" else null,
            "outputPath" to if (status == "succeeded") "$id.${ext(a.recordings[id])}" else null)
    }
    val finished = done >= t.recordingIds.size
    val status = when {
        t.cancelled -> "cancelled"
        !finished -> if (done == 0L) "queued" else "processing"
        t.failed.size == t.recordingIds.size -> "failed"
        t.failed.isNotEmpty() -> "completed_with_errors"
        else -> "completed"
    }
    return obj(
        "id" to t.id, "status" to status, "items" to items,
        "createdAt" to iso(t.createdAt), "updatedAt" to iso(if (finished) t.createdAt.plusMillis(t.recordingIds.size * BackendStandIn.stageMillis) else t.updatedAt),
        "expiresAt" to iso(t.createdAt.plusSeconds(7 * 86400)),
    )
}

private fun ext(r: Recording?) = when (r?.contentType) {
    "audio/wav" -> "wav"
    "audio/mp4" -> "m4a"
    "audio/ogg", "audio/opus" -> "opus"
    else -> "bin"
}

internal fun recordingRoutes(r: Routes) {
    val s = BackendStandIn.state

    r.get("/api/user/recordings") { call ->
        val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 500) ?: 50
        val a = call.account
        a.recordings.values.forEach { advance(a, it) }
        obj(
            "ok" to true,
            "recordings" to a.recordings.values.sortedByDescending { it.createdAt }.take(limit).map { listItemJson(a, it) },
            "quota" to quotaJson(a),
            "deviceUploads" to a.deviceUploads.values.map { uploadJson(it) },
        )
    }

    r.get("/api/user/recordings/uploads") { call -> obj("ok" to true, "deviceUploads" to call.account.deviceUploads.values.map { uploadJson(it) }) }

    r.get("/api/user/recordings/{id}") { call -> detailJson(call.account, call.account.recording(call.param("id"))) }

    r.delete("/api/user/recordings/{id}") { call ->
        call.account.recordings.remove(call.account.recording(call.param("id")).id)
        obj("ok" to true)
    }

    r.put("/api/user/recordings/{id}/title") { call ->
        call.account.recording(call.param("id")).title = call.json().required("title").trim()
        obj("ok" to true)
    }

    r.post("/api/user/recordings/{id}/transcribe") { call ->
        val rec = call.account.recording(call.param("id"))
        val already = rec.transcriptState !in setOf("uploaded", "failed")
        if (!already) startTranscription(call.account, rec)
        obj("ok" to true, "transcriptState" to rec.transcriptState, "processingTaskId" to rec.processingTaskId, "alreadyStarted" to already)
    }

    r.post("/api/user/recordings/{id}/start-processing") { call ->
        val rec = call.account.recording(call.param("id"))
        val already = rec.transcriptState !in setOf("uploaded", "failed")
        if (!already) startTranscription(call.account, rec)
        obj("ok" to true, "recordingId" to rec.id, "alreadyStarted" to already, *processingJson(rec),
            "transcriptState" to rec.transcriptState, "summaryState" to rec.summaryState)
    }

    // Only over a finished transcript, once a minute at most.
    r.post("/api/user/recordings/{id}/resummarize") { call ->
        val rec = call.account.recording(call.param("id"))
        if (rec.transcriptState != "completed") fail(409, "not_ready", "the transcript is not ready")
        val running = rec.summaryState in setOf("pending", "generating")
        if (!running) {
            val last = rec.summaryAt
            if (last != null && Duration.between(last, now()).seconds < 60) {
                throw ApiFailure(429, "rate_limited", "wait before summarizing again", 60 - Duration.between(last, now()).seconds)
            }
            rec.summary = null
            startSummary(rec, now())
            advance(call.account, rec)
        }
        obj("ok" to true, "summaryState" to rec.summaryState, "alreadyStarted" to running)
    }

    r.get("/api/user/recordings/{id}/transcript") { call ->
        val rec = call.account.recording(call.param("id"))
        val t = rec.transcript
        val q = call.query
        if ("segmentLimit" in q || "segmentOffset" in q) {
            val limit = q["segmentLimit"]?.toIntOrNull()?.coerceIn(1, 500) ?: 80
            val segments = t?.segments.orEmpty()
            val offset = q["atMs"]?.toLongOrNull()?.let { at -> segments.indexOfLast { it.startMs <= at }.coerceAtLeast(0) }
                ?: q["segmentOffset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
            val page = segments.drop(offset).take(limit)
            val next = (offset + page.size).coerceAtMost(segments.size)
            obj(
                "ok" to true, "id" to rec.id, "transcriptState" to rec.transcriptState,
                "available" to (t != null && t.speakerCount > 1),
                "segments" to page.map { obj("speaker" to it.speaker, "text" to it.text, "startMs" to it.startMs, "endMs" to it.endMs) },
                "segmentOffset" to offset, "nextSegmentOffset" to next, "segmentTotal" to segments.size,
                "hasMoreSegments" to (next < segments.size),
                "speakerMapping" to call.account.speakerMapping, "speakerCount" to t?.speakerCount,
            )
        } else {
            val text = t?.text.orEmpty()
            val offset = (q["offset"]?.toIntOrNull() ?: 0).coerceAtLeast(0)
            val limit = (q["limit"]?.toIntOrNull() ?: text.length.coerceAtLeast(1)).coerceAtLeast(1)
            val from = offset.coerceAtMost(text.length)
            val to = (from + limit).coerceAtMost(text.length)
            obj(
                "ok" to true, "id" to rec.id, "transcriptState" to rec.transcriptState,
                "text" to text.substring(from, to), "offset" to offset, "nextOffset" to to, "total" to text.length,
                "hasMore" to (to < text.length),
            )
        }
    }

    r.get("/api/user/recordings/{id}/file") { call ->
        val rec = call.account.recording(call.param("id"))
        Reply.bytes(rec.audio, rec.contentType, call.header("Range"))
    }

    // Tracking an action item makes it a todo (a memo) once; the key is the SHA-256 of its text.
    r.post("/api/user/recordings/{id}/track-action") { call ->
        val rec = call.account.recording(call.param("id"))
        val key = call.json().required("stableKey")
        val item = rec.summary?.actionItems?.firstOrNull { sha256Hex(it) == key } ?: notFound("action item")
        val memoId = rec.trackedActionItems.getOrPut(key) {
            val id = s.newId("memo")
            call.account.memos = call.account.memos + obj(
                "id" to id, "title" to item, "content" to rec.title, "date" to "", "done" to false, "priority" to 0,
            )
            id
        }
        obj("ok" to true, "memoId" to memoId, "stableKey" to key)
    }

    fun settingsJson(a: Account) = obj("ok" to true, "autoTranscribe" to a.autoTranscribe, "speakerMapping" to a.speakerMapping)

    r.get("/api/user/recordings/settings") { call -> settingsJson(call.account) }

    r.put("/api/user/recordings/settings") { call ->
        val body = call.json()
        body.bool("autoTranscribe")?.let { call.account.autoTranscribe = it }
        (body["speakerMapping"] as? kotlinx.serialization.json.JsonObject)?.let { m ->
            call.account.speakerMapping = m.keys.associateWith { m.str(it).orEmpty() }.filterValues { it.isNotBlank() }
        }
        settingsJson(call.account)
    }

    // ---- folders and marks ----

    r.get("/api/user/recordings/organization") { call ->
        val a = call.account
        obj(
            "groups" to a.groups.map { (id, name) -> obj("id" to id, "name" to name) },
            "items" to a.recordings.values.map { orgJson(it) },
        )
    }

    r.post("/api/user/recordings/groups") { call ->
        val name = call.json().required("name").trim()
        val id = s.newId("grp")
        call.account.groups[id] = name
        obj("group" to obj("id" to id, "name" to name))
    }

    r.put("/api/user/recordings/groups/{id}") { call ->
        val id = call.param("id")
        if (id !in call.account.groups) notFound("folder")
        call.account.groups[id] = call.json().required("name").trim()
        obj("ok" to true)
    }

    r.delete("/api/user/recordings/groups/{id}") { call ->
        val id = call.param("id")
        call.account.groups.remove(id) ?: notFound("folder")
        call.account.recordings.values.filter { it.groupId == id }.forEach { it.groupId = "" }
        obj("ok" to true)
    }

    r.put("/api/user/recordings/{id}/organization") { call ->
        val rec = call.account.recording(call.param("id"))
        val body = call.json()
        val groupId = body.str("groupId").orEmpty()
        if (groupId.isNotEmpty() && groupId !in call.account.groups) notFound("folder")
        rec.groupId = groupId
        rec.marksMs = (body["marksMs"] as? kotlinx.serialization.json.JsonArray)
            ?.mapNotNull { (it as? kotlinx.serialization.json.JsonPrimitive)?.content?.toDoubleOrNull()?.toInt() }
            ?.filter { it >= 0 && it <= rec.durationSeconds * 1000 }?.distinct()?.sorted().orEmpty()
        obj("item" to orgJson(rec))
    }

    // ---- exports ----

    r.post("/api/user/exports") { call ->
        val a = call.account
        if (Duration.between(s.tokens.getValue(call.token).issuedAt, now()).toHours() >= 24) {
            fail(403, "recent_auth_required", "sign in again to export")
        }
        val body = call.json()
        val ids = body.strings("recordingIds")
        val chosen = if (ids != null) {
            if (ids.isEmpty() || ids.size > 100) badRequest("choose 1 to 100 recordings")
            ids.distinct().onEach { if (it !in a.recordings) notFound("recording $it") }
        } else {
            val from = body.str("from")?.let { Instant.parse(it) } ?: badRequest("recordingIds or from/to are required")
            val to = body.str("to")?.let { Instant.parse(it) } ?: badRequest("recordingIds or from/to are required")
            a.recordings.values.filter { !it.createdAt.isBefore(from) && !it.createdAt.isAfter(to) }.map { it.id }.take(100)
                .ifEmpty { fail(400, "invalid_request", "no recordings in this range") }
        }
        val task = ExportTask(s.newId("exp"), chosen, body.bool("includeTranscripts") ?: false, body.str("format") ?: "opus", now())
        a.exports[task.id] = task
        exportJson(a, task)
    }

    r.get("/api/user/exports") { call ->
        obj("ok" to true, "exports" to call.account.exports.values.reversed().map { exportJson(call.account, it) })
    }

    r.get("/api/user/exports/{id}") { call ->
        exportJson(call.account, call.account.exports[call.param("id")] ?: notFound("export"))
    }

    r.delete("/api/user/exports/{id}") { call ->
        val task = call.account.exports[call.param("id")] ?: notFound("export")
        task.cancelled = true
        task.updatedAt = now()
        obj("ok" to true)
    }

    r.post("/api/user/exports/{id}/download-ticket") { call ->
        val a = call.account
        val task = a.exports[call.param("id")] ?: notFound("export")
        val status = exportJson(a, task).str("status")
        if (status != "completed" && status != "completed_with_errors") fail(409, "not_ready", "the export is not finished")
        val token = s.hex(24)
        val expires = now().plusSeconds(300)
        a.downloadTickets[token] = DownloadTicket(task.id, expires)
        obj("ok" to true, "token" to token, "expiresAt" to iso(expires))
    }

    // The ticket is good once, for its export, for five minutes.
    r.get("/api/user/exports/{id}/file") { call ->
        val a = call.account
        val task = a.exports[call.param("id")] ?: notFound("export")
        val ticket = a.downloadTickets.remove(call.header("X-Export-Download-Token").orEmpty())
        if (ticket == null || ticket.exportId != task.id || now().isAfter(ticket.expiresAt)) {
            fail(403, "invalid_ticket", "the download ticket is not valid")
        }
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { out ->
            task.recordingIds.filter { it !in task.failed }.mapNotNull { a.recordings[it] }.forEach { rec ->
                val name = rec.title.replace(Regex("[^\\p{L}\\p{N} _-]"), "_").ifBlank { rec.id } + "-" + rec.id
                out.putNextEntry(ZipEntry("$name.${ext(rec)}"))
                out.write(rec.audio)
                out.closeEntry()
                val text = rec.transcript?.text
                if (task.includeTranscripts && text != null) {
                    out.putNextEntry(ZipEntry("$name.txt"))
                    out.write(text.toByteArray())
                    out.closeEntry()
                }
            }
        }
        Reply(200, zip.toByteArray(), "application/zip")
    }

    r.get("/api/user/quota") { call -> obj("ok" to true, "quota" to quotaJson(call.account)) }
}

private fun orgJson(r: Recording) = obj(
    "recordingId" to r.id,
    "systemTags" to listOfNotNull(
        "transcribed".takeIf { r.transcript != null },
        "summarized".takeIf { r.summary != null },
        "To-Do".takeIf { r.summary?.actionItems?.isNotEmpty() == true },
        "marked".takeIf { r.marksMs.isNotEmpty() },
    ),
    "groupId" to r.groupId,
    "marksMs" to r.marksMs,
)
