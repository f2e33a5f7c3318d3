package ai.ralvolia.network.endpoints

import ai.ralvolia.network.Endpoint
import ai.ralvolia.network.HttpMethod

object HealthApi {
    /**
     * Marked attachAuth = false, unlike every other endpoint in these files.
     */
    fun check() = Endpoint(
        method = HttpMethod.GET,
        path = "/health",
        attachAuth = false
    )
}
