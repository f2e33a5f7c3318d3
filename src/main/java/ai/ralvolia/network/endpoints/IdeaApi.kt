/*
 * Builds Endpoint descriptions for reading and writing the user's ideas. list and sync use one
 * path and differ only by GET and PUT.
 */
package ai.ralvolia.network.endpoints

import ai.ralvolia.network.Endpoint
import ai.ralvolia.network.HttpMethod
import ai.ralvolia.network.JsonBody
import ai.ralvolia.network.models.IdeaItem
import ai.ralvolia.network.models.IdeasSyncRequest

object IdeaApi {
    const val VOICE_PATH = "/api/user/ideas/voice"

    fun list() = Endpoint(
        method = HttpMethod.GET,
        path = "/api/user/ideas"
    )

    /**
     * The whole list goes in a single body, and an empty list is still sent.
     */
    fun sync(ideas: List<IdeaItem>) = Endpoint(
        method = HttpMethod.PUT,
        path = "/api/user/ideas",
        body = JsonBody(
            IdeasSyncRequest(ideas = ideas),
            IdeasSyncRequest.serializer()
        )
    )
}
