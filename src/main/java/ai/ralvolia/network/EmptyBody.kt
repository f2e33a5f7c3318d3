package ai.ralvolia.network

import kotlinx.serialization.Serializable

/** Serializable placeholder with no fields. */
@Serializable
class EmptyBody
