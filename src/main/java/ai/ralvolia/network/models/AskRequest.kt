/*
 * Carries one question string, serialized by the plugin-generated serializer.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class AskRequest(val question: String)
