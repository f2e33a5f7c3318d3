package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * expiresAt defaults to empty so a response without it still decodes, but a missing
 * authorizationUrl fails decoding.
 */
@Serializable
public data class GoogleCalendarConnectResponse(
    public val authorizationUrl: String,
    public val expiresAt: String = "",
) {
    /** Leaves out [authorizationUrl] so it doesn't end up in logs. */
    override fun toString(): String = "GoogleCalendarConnectResponse(expiresAt=$expiresAt)"
}
