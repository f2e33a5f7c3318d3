// Stand-in for the parts of the app's backend that only a model could do: transcription, summary,
// action items and mind map, voice-to-todos / voice-to-ideas, ask answers and voice commands.
// They are PLAIN STAND-INS computed from their input (a recording's title and length, an audio
// clip's size, the question's or command's words and the account's stored records); no speech
// recognition or language model runs here. The summary, ask answers and voice commands spend AI
// tokens on the account's quota: the words of their input and output.
package ai.ralvolia.stubs.backend

import kotlinx.serialization.json.JsonObject
import java.security.MessageDigest
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

private const val SEGMENT_SECONDS = 15

fun sha256Hex(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

/** Spends the AI tokens of one piece of model work: the words of its input and its output. */
fun Account.spendAiTokens(input: String, output: String) {
    aiTokens += now() to Regex("[\\p{L}\\p{N}]+").findAll("$input $output").count().toLong()
}

private fun clock(ms: Long): String = "%d:%02d".format(ms / 60000, ms / 1000 % 60)

/** A transcript built from the recording's title and length: one line per 15 s, two speakers past a minute. */
fun standInTranscript(r: Recording): Transcript {
    val totalMs = (r.durationSeconds * 1000).toLong().coerceAtLeast(1000)
    val speakers = if (r.durationSeconds > 60) 2 else 1
    val segments = (0 until totalMs step SEGMENT_SECONDS * 1000L).mapIndexed { i, start ->
        val end = minOf(start + SEGMENT_SECONDS * 1000L, totalMs)
        Segment("S${i % speakers + 1}", "${r.title}, part ${i + 1} (${clock(start)}-${clock(end)}).", start, end)
    }
    return Transcript(segments.joinToString("\n") { it.text }, segments, speakers)
}

/** A summary, action items and a mind map built from the transcript's lines. */
fun standInSummary(r: Recording, t: Transcript): Summary {
    val parts = t.segments.chunked(4)
    val text = "${r.title}: ${t.segments.size} parts over ${clock((r.durationSeconds * 1000).toLong())}, " +
        "${t.speakerCount} speaker(s). ${t.segments.first().text}"
    val actionItems = parts.map { "Review ${r.title} from ${clock(it.first().startMs)}" }
    val children = parts.mapIndexed { i, chunk ->
        obj(
            "id" to "n${i + 1}",
            "title" to "${r.title} ${clock(chunk.first().startMs)}-${clock(chunk.last().endMs)}",
            "detail" to chunk.joinToString(" ") { it.text },
            "sourceStartMs" to chunk.first().startMs,
            "sourceEndMs" to chunk.first().endMs,
            "actionItemKey" to sha256Hex(actionItems[i]),
        )
    }
    val mindMap = obj(
        "schemaVersion" to 1,
        "templateId" to "stand-in-outline",
        "templateVersion" to 1,
        "sourceRevision" to sha256Hex(t.text).take(16),
        "root" to obj("id" to "root", "title" to r.title, "children" to children.take(500)),
    )
    return Summary(text, actionItems, mindMap)
}

/** Voice-to-todos / voice-to-ideas: the clip can't be heard here, so its "transcript" tells its size. */
fun standInClipTranscript(audio: ByteArray): String = "Voice note of ${audio.size} bytes"

// ---- ask ----

private fun words(text: String) = Regex("[\\p{L}\\p{N}]{2,}").findAll(text.lowercase()).map { it.value }.toSet()

/** Sources whose text shares a word with the question: recordings, schedule items, ideas, todos. */
fun standInSources(account: Account, question: String): List<JsonObject> {
    val wanted = words(question)
    fun hit(text: String) = words(text).any { it in wanted }
    val sources = mutableListOf<JsonObject>()
    account.recordings.values.forEach { r ->
        val text = r.title + " " + r.transcript?.text.orEmpty()
        if (hit(text)) sources += obj("type" to "recording", "id" to r.id, "title" to r.title, "date" to r.createdAt.toString().take(10), "quote" to (r.transcript?.segments?.firstOrNull { hit(it.text) }?.text ?: r.title))
    }
    account.schedule.values.forEach { s ->
        val text = "${s.str("title")} ${s.str("content")}"
        if (hit(text)) sources += obj("type" to "schedule", "id" to s.str("id"), "title" to s.str("title"), "date" to s.str("date"), "quote" to text.trim())
    }
    account.ideas.forEach { i ->
        val text = "${i.str("title")} ${i.str("content")}"
        if (hit(text)) sources += obj("type" to "idea", "id" to i.str("id"), "title" to i.str("title"), "date" to i.str("date")?.take(10), "quote" to text.trim())
    }
    account.memos.forEach { m ->
        val text = "${m.str("title")} ${m.str("content")}"
        if (hit(text)) sources += obj("type" to "todo", "id" to m.str("id"), "title" to m.str("title"), "date" to m.str("date")?.take(10), "quote" to text.trim())
    }
    return sources
}

/** An answer that quotes the matching stored records. */
fun standInAnswer(id: String, account: Account, question: String, origin: String, createdAt: String): JsonObject {
    val sources = standInSources(account, question)
    val answer = if (sources.isEmpty()) "Nothing in your records matches \"$question\"."
    else "Found ${sources.size} matching record(s): " + sources.joinToString("; ") { "${it.str("title")}: ${it.str("quote")}" }
    return obj(
        "id" to id,
        "question" to question,
        "answer" to answer,
        "found" to sources.isNotEmpty(),
        "sources" to sources,
        "pages" to listOf(obj("text" to answer, "sources" to sources.indices.toList())),
        "details" to sources.map { obj("text" to it.str("quote"), "sources" to listOf(it)) },
        "origin" to origin,
        "createdAt" to createdAt,
    )
}

// ---- voice commands (text) ----

/**
 * Rule-based reading of a command: a question ("?" or a question word) is answered; otherwise each
 * line or sentence becomes a draft: with an HH:mm time a schedule item (today, or tomorrow when
 * the line says so), starting with "idea" an idea, else a todo ("urgent"/"important" = high priority).
 */
fun standInCommandItems(text: String, zone: ZoneId): List<JsonObject> {
    val today = ZonedDateTime.now(zone).toLocalDate()
    return text.split('\n', '.', ';', '。').map { it.trim() }.filter { it.isNotEmpty() }.map { line ->
        val time = Regex("\\b([01]?\\d|2[0-3]):([0-5]\\d)\\b").find(line)
        val lower = line.lowercase()
        val date: LocalDate = if ("tomorrow" in lower || "明天" in line) today.plusDays(1) else today
        val title = line.replace(Regex("^(idea|todo|remind me to)[:,]?\\s*", RegexOption.IGNORE_CASE), "").trim()
        when {
            time != null -> obj(
                "kind" to "schedule_create", "title" to title, "content" to "", "date" to date.toString(),
                "time" to "%02d:%s".format(time.groupValues[1].toInt(), time.groupValues[2]), "durationMinutes" to 30, "priority" to 0,
            )
            lower.startsWith("idea") -> obj("kind" to "spark_create", "title" to title, "content" to line, "date" to "", "time" to "", "priority" to 0)
            else -> obj(
                "kind" to "todo_create", "title" to title, "content" to "", "date" to "", "time" to "",
                "priority" to if ("urgent" in lower || "important" in lower) 3 else 0,
            )
        }
    }
}

fun isQuestion(text: String): Boolean {
    val t = text.trim().lowercase()
    return t.endsWith("?") || t.endsWith("？") || Regex("^(what|when|where|who|which|how|did|do|is|are)\\b").containsMatchIn(t)
}
