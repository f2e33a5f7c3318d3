/*
 * Serializable focus action request with optional session and revision.
 */
package ai.ralvolia.network.models

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Unless given, operationId is a new uppercase random UUID per instance.
 */
@Serializable
data class FocusActionRequest(
    val kind: String,
    val durationSeconds: Int = 0,
    val sessionId: String? = null,
    val expectedRevision: Long? = null,
    val operationId: String = UUID.randomUUID().toString().uppercase()
)
