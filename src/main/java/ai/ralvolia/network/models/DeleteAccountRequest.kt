/*
 * Serializable body holding one required confirmation string.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * Decoding fails if confirm is absent, because it has no default.
 */
@Serializable
data class DeleteAccountRequest(val confirm: String)
