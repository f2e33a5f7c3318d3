/*
 * Holds one focus session's timer counters, string timestamps and revision, serialized with
 * kotlinx.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * A missing deadlineAt or endedAt decodes as null.
 */
@Serializable
data class FocusSession(
    val id: String,
    val state: String,
    val durationSeconds: Int,
    val remainingSeconds: Int,
    val elapsedSeconds: Int,
    val deadlineAt: String? = null,
    val startedAt: String,
    val updatedAt: String,
    val endedAt: String? = null,
    val revision: Long,
)
