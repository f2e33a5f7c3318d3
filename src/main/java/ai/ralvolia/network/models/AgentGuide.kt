/*
 * Serializable guide whose prompt template has each {{code}} placeholder replaced on request.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class AgentGuide(
    val type: String,
    val label: String? = null,
    val prompt: String? = null
) {
    val id: String get() = type

    fun renderedPrompt(code: String): String {
        // A null prompt renders as empty; "Run {{code}}" with "ab" gives "Run ab".
        return (prompt ?: "").replace("{{code}}", code)
    }
}
