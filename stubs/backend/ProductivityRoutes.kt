// Stand-in for the app's HTTP backend: memos (todos) and ideas (a PUT replaces the list), the
// schedule and completion events, focus sessions with revision checks, the account's time zone,
// ask history and voice commands with their confirm step. Answers, drafts and voice previews come
// from ModelStandIns.kt.
package ai.ralvolia.stubs.backend

import kotlinx.serialization.json.JsonObject
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

private fun zoneOf(id: String?): ZoneId = try {
    ZoneId.of(id ?: "UTC")
} catch (e: Exception) {
    badRequest("unknown time zone $id")
}

private fun Account.completed(kind: String, itemId: String) {
    completions += obj("id" to BackendStandIn.state.newId("cmp"), "itemKind" to kind, "itemId" to itemId, "completedAt" to iso(now()))
}

// A list PUT replaces the stored list; every row needs a distinct id.
private fun replaceList(rows: List<JsonObject>, fields: List<String>): List<JsonObject> {
    val ids = rows.map { it.str("id").orEmpty() }
    if (ids.any { it.isBlank() } || ids.toSet().size != ids.size) badRequest("every row needs a distinct id")
    return rows.map { row -> JsonObject(row.filterKeys { it in fields }) }
}

private val MEMO_FIELDS = listOf("id", "title", "content", "date", "done", "priority")
private val IDEA_FIELDS = listOf("id", "title", "content", "date")

private fun focusJson(f: FocusSession): JsonObject {
    val elapsed = elapsedOf(f)
    return obj(
        "id" to f.id,
        "state" to f.state,
        "durationSeconds" to f.durationSeconds,
        "remainingSeconds" to (f.durationSeconds - elapsed).coerceAtLeast(0),
        "elapsedSeconds" to elapsed,
        "deadlineAt" to f.runningSince?.let { iso(it.plusSeconds(f.durationSeconds - f.elapsedBeforeRun)) },
        "startedAt" to iso(f.startedAt),
        "updatedAt" to iso(f.updatedAt),
        "endedAt" to f.endedAt?.let { iso(it) },
        "revision" to f.revision,
    )
}

private fun elapsedOf(f: FocusSession): Int =
    (f.elapsedBeforeRun + (f.runningSince?.let { Duration.between(it, now()).seconds } ?: 0)).coerceAtMost(f.durationSeconds.toLong()).toInt()

// A running session past its deadline is completed.
private fun settle(f: FocusSession?) {
    val since = f?.runningSince ?: return
    val deadline = since.plusSeconds(f.durationSeconds - f.elapsedBeforeRun)
    if (!now().isBefore(deadline)) {
        f.elapsedBeforeRun = f.durationSeconds.toLong()
        f.runningSince = null
        f.state = "completed"
        f.endedAt = deadline
        f.updatedAt = deadline
        f.revision++
    }
}

internal fun productivityRoutes(r: Routes) {
    val s = BackendStandIn.state

    // ---- memos / todos ----

    r.get("/api/user/memos") { call -> obj("memos" to call.account.memos) }

    r.put("/api/user/memos") { call ->
        val a = call.account
        val memos = replaceList(call.json().objects("memos"), MEMO_FIELDS)
        val wasDone = a.memos.filter { it.bool("done") == true }.map { it.str("id") }.toSet()
        memos.filter { it.bool("done") == true && it.str("id") !in wasDone }.forEach { a.completed("memo", it.str("id")!!) }
        a.memos = memos
        obj("ok" to true, "count" to memos.size, "memos" to memos)
    }

    r.post("/api/user/memos/voice-to-todos") { call ->
        val audio = call.parts()["audio"]?.data ?: badRequest("audio is required")
        val transcript = standInClipTranscript(audio)
        obj("transcript" to transcript, "todos" to listOf(obj("title" to transcript, "content" to "", "priority" to 0)))
    }

    // ---- ideas ----

    r.get("/api/user/ideas") { call -> obj("ideas" to call.account.ideas) }

    r.put("/api/user/ideas") { call ->
        val ideas = replaceList(call.json().objects("ideas"), IDEA_FIELDS)
        call.account.ideas = ideas
        obj("ok" to true, "count" to ideas.size, "ideas" to ideas)
    }

    r.post("/api/user/ideas/voice") { call ->
        val audio = call.parts()["audio"]?.data ?: badRequest("audio is required")
        val transcript = standInClipTranscript(audio)
        obj("transcript" to transcript, "ideas" to listOf(obj("title" to transcript, "content" to transcript)))
    }

    // ---- schedule ----

    fun scheduleItem(a: Account, body: JsonObject, id: String, existing: JsonObject?): JsonObject {
        val title = body.required("title")
        val date = body.str("date")?.takeIf { Regex("\\d{4}-\\d{2}-\\d{2}").matches(it) } ?: badRequest("date must be yyyy-MM-dd")
        val start = body.int("startMinute")
        val end = body.int("endMinute")
        if (start != null && start !in 0 until 1440 || end != null && (end !in 0..1440 || start != null && end < start)) {
            badRequest("startMinute/endMinute out of range")
        }
        val stamp = iso(now())
        return obj(
            "id" to id, "title" to title, "content" to (body.str("content") ?: ""), "date" to date,
            "startMinute" to start, "endMinute" to end, "timeZone" to (body.str("timeZone") ?: a.timeZone),
            "done" to (body.bool("done") ?: false), "createdAt" to (existing?.str("createdAt") ?: stamp), "updatedAt" to stamp,
            "source" to "ralvolia", "readOnly" to false, "endDate" to body.str("endDate"), "location" to body.str("location"),
        )
    }

    r.get("/api/user/schedule") { call ->
        val start = call.query["start"]
        val end = call.query["end"]
        obj("items" to call.account.schedule.values.filter { item ->
            val date = item.str("date").orEmpty()
            val last = item.str("endDate") ?: date
            (start == null || last >= start) && (end == null || date <= end)
        }.sortedWith(compareBy({ it.str("date") }, { it.int("startMinute") ?: -1 })))
    }

    r.post("/api/user/schedule") { call ->
        val a = call.account
        val created = call.json().objects("items").map { body ->
            val id = body.str("id")?.takeIf { it.isNotBlank() && it !in a.schedule } ?: s.newId("sch")
            scheduleItem(a, body, id, null).also { a.schedule[id] = it }
        }
        obj("items" to created)
    }

    r.put("/api/user/schedule/{id}") { call ->
        val a = call.account
        val id = call.param("id")
        val existing = a.schedule[id] ?: notFound("schedule item")
        if (existing.bool("readOnly") == true) fail(403, "read_only", "this item can't be changed here")
        val item = scheduleItem(a, call.json(), id, existing)
        if (item.bool("done") == true && existing.bool("done") != true) a.completed("schedule", id)
        a.schedule[id] = item
        obj("item" to item)
    }

    r.delete("/api/user/schedule/{id}") { call ->
        val a = call.account
        val existing = a.schedule[call.param("id")] ?: notFound("schedule item")
        if (existing.bool("readOnly") == true) fail(403, "read_only", "this item can't be changed here")
        a.schedule.remove(call.param("id"))
        obj("ok" to true)
    }

    r.get("/api/user/statistics/completions") { call -> obj("events" to call.account.completions) }

    // ---- time zone and focus ----

    fun timeZoneJson(a: Account) = obj("timeZone" to a.timeZone, "mode" to a.timeZoneMode)

    r.get("/api/user/time-zone") { call -> timeZoneJson(call.account) }

    r.put("/api/user/time-zone") { call ->
        val body = call.json()
        val a = call.account
        a.timeZone = zoneOf(body.required("timeZone")).id
        body.str("mode")?.let {
            if (it !in setOf("auto", "fixed")) badRequest("mode is auto or fixed")
            a.timeZoneMode = it
        }
        timeZoneJson(a)
    }

    r.get("/api/user/focus") { call ->
        settle(call.account.focus)
        obj("session" to call.account.focus?.let { focusJson(it) }, "serverTime" to iso(now()))
    }

    r.post("/api/user/focus/actions") { call ->
        val a = call.account
        val body = call.json()
        val operation = body.str("operationId")
        operation?.let { a.focusOperations[it] }?.let { return@post it }
        settle(a.focus)
        val current = a.focus?.takeIf { it.state == "running" || it.state == "paused" }
        val kind = body.required("kind")
        val stale = kind != "start" && (current == null || body.str("sessionId") != current.id ||
            body.long("expectedRevision")?.let { it != current.revision } == true)
        val code = when {
            kind == "start" && current != null -> "already_running"
            kind == "start" -> {
                val seconds = body.int("durationSeconds") ?: 0
                if (seconds !in 60..10800) badRequest("durationSeconds must be 60 to 10800")
                val f = FocusSession(s.newId("fcs"), seconds, now())
                a.focus = f
                a.focusHistory += f
                "started"
            }
            // The app completes a session whose time has run out; settle() above has completed it.
            kind == "complete" -> if (a.focus?.id == body.str("sessionId") && a.focus?.state == "completed") "completed" else "not_running"
            current == null -> "not_active"
            stale -> "revision_conflict"
            kind == "pause" && current.state != "running" -> "not_running"
            kind == "pause" -> {
                current.elapsedBeforeRun = elapsedOf(current).toLong()
                current.runningSince = null
                current.state = "paused"
                "paused"
            }
            kind == "resume" && current.state != "paused" -> "not_paused"
            kind == "resume" -> {
                current.runningSince = now()
                current.state = "running"
                "running"
            }
            kind == "end" -> {
                current.elapsedBeforeRun = elapsedOf(current).toLong()
                current.runningSince = null
                current.state = "ended"
                current.endedAt = now()
                "ended"
            }
            else -> badRequest("unknown kind $kind")
        }
        if (code in setOf("paused", "running", "ended")) {
            current!!.revision++
            current.updatedAt = now()
        }
        val reply = obj("result" to obj("session" to a.focus?.let { focusJson(it) }, "code" to code), "serverTime" to iso(now()))
        operation?.let { a.focusOperations[it] = reply }
        reply
    }

    // Focused seconds of the sessions that started on [date] in [timeZone].
    r.get("/api/user/focus/summary") { call ->
        val date = call.query["date"] ?: badRequest("date is required")
        val zone = zoneOf(call.query["timeZone"] ?: call.account.timeZone)
        call.account.focusHistory.forEach { settle(it) }
        val seconds = call.account.focusHistory.filter { it.startedAt.atZone(zone).toLocalDate().toString() == date }.sumOf { elapsedOf(it) }
        obj("date" to date, "timeZone" to zone.id, "seconds" to seconds)
    }

    // ---- ask ----

    r.post("/api/user/ask") { call ->
        val question = call.json().required("question").trim()
        val answer = standInAnswer(s.newId("ask"), call.account, question, "app", now().truncatedTo(ChronoUnit.MILLIS).toString())
        call.account.spendAiTokens(question, answer.str("answer").orEmpty())
        call.account.asks += answer
        answer
    }

    r.get("/api/user/ask/history") { call ->
        val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val before = call.query["before"]?.let { runCatching { Instant.parse(it) }.getOrNull() ?: badRequest("before is not a time") }
        val offset = call.query["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val items = call.account.asks.reversed()
            .filter { before == null || Instant.parse(it.str("createdAt")).isBefore(before) }
            .drop(offset).take(limit)
        obj("items" to items)
    }

    r.get("/api/user/ask/{id}") { call -> call.account.asks.firstOrNull { it.str("id") == call.param("id") } ?: notFound("answer") }

    r.delete("/api/user/ask/{id}") { call ->
        if (!call.account.asks.removeIf { it.str("id") == call.param("id") }) notFound("answer")
        obj("ok" to true)
    }

    // ---- voice commands: preview (keeps only a question's answer, in the asks), then confirm (saves) ----

    r.post("/api/user/voice/commands") { call ->
        val a = call.account
        val zone = zoneOf(call.header("X-Time-Zone") ?: a.timeZone)
        val text = if (call.isMultipart()) {
            standInClipTranscript(call.parts()["audio"]?.data ?: badRequest("audio is required"))
        } else call.json().required("text").trim()
        val requestId = s.newId("vc")
        a.voicePreviews[requestId] = zone.id
        val question = isQuestion(text)
        val items = if (question) emptyList() else standInCommandItems(text, zone)
        val answer = if (question) standInAnswer(s.newId("ask"), a, text, "talk", now().truncatedTo(ChronoUnit.MILLIS).toString()).also { a.asks += it } else null
        a.spendAiTokens(text, items.joinToString(" ") { it.str("title").orEmpty() } + " " + answer?.str("answer").orEmpty())
        obj(
            "requestId" to requestId,
            "transcript" to text,
            "language" to if (text.any { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN }) "zh" else "en",
            "status" to if (question) "answer" else if (items.isEmpty()) "empty" else "ok",
            "message" to if (items.isEmpty() && !question) "Nothing to save was heard." else "",
            "timeZone" to zone.id,
            "items" to items,
            "answer" to answer,
        )
    }

    val confirmed = mutableMapOf<String, JsonObject>() // requestId -> reply (a retried confirm saves nothing twice)

    r.post("/api/user/voice/commands/{requestId}/confirm") { call ->
        val a = call.account
        val requestId = call.param("requestId")
        confirmed[requestId]?.let { return@post it }
        if (requestId !in a.voicePreviews) notFound("voice command")
        val saved = call.json().objects("items").map { item ->
            val title = item.required("title")
            val date = item.str("date").orEmpty()
            val time = item.str("time").orEmpty()
            when (item.str("kind")) {
                "todo_create" -> {
                    val id = s.newId("memo")
                    a.memos = a.memos + obj("id" to id, "title" to title, "content" to item.str("content").orEmpty(),
                        "date" to date, "done" to false, "priority" to (item.int("priority") ?: 0).coerceIn(0, 3))
                    obj("kind" to "todo_create", "id" to id, "title" to title, "date" to date.ifEmpty { null })
                }
                "schedule_create" -> {
                    if (date.isEmpty()) badRequest("a schedule item needs a date")
                    val start = runCatching { LocalTime.parse(time) }.getOrNull() ?: badRequest("a schedule item needs a time HH:mm")
                    val id = s.newId("sch")
                    val minute = start.hour * 60 + start.minute
                    a.schedule[id] = obj("id" to id, "title" to title, "content" to item.str("content").orEmpty(), "date" to date,
                        "startMinute" to minute, "endMinute" to (minute + 30).coerceAtMost(1440), "timeZone" to a.timeZone,
                        "done" to false, "createdAt" to iso(now()), "updatedAt" to iso(now()), "source" to "ralvolia", "readOnly" to false)
                    obj("kind" to "schedule_create", "id" to id, "title" to title, "date" to date, "time" to time)
                }
                "spark_create" -> {
                    val id = s.newId("idea")
                    a.ideas = a.ideas + obj("id" to id, "title" to title, "content" to item.str("content").orEmpty(), "date" to iso(now()))
                    obj("kind" to "spark_create", "id" to id, "title" to title)
                }
                else -> badRequest("unknown kind ${item.str("kind")}")
            }
        }
        a.voicePreviews.remove(requestId)
        obj("requestId" to requestId, "items" to saved, "message" to "Saved ${saved.size} item(s).").also { confirmed[requestId] = it }
    }
}
