/*
 * Builds the memo endpoints: list reads all memos with a GET, and sync sends the whole list as one
 * JSON body in a PUT to the same path.
 */
package ai.ralvolia.network.endpoints

import ai.ralvolia.network.Endpoint
import ai.ralvolia.network.HttpMethod
import ai.ralvolia.network.JsonBody
import ai.ralvolia.network.models.MemoItem
import ai.ralvolia.network.models.MemosSyncRequest

object MemoApi {
    const val VOICE_TO_TODOS_PATH = "/api/user/memos/voice-to-todos"

    fun list(): Endpoint = Endpoint(method = HttpMethod.GET, path = "/api/user/memos")

    fun sync(memos: List<MemoItem>): Endpoint = Endpoint(
        method = HttpMethod.PUT,
        path = "/api/user/memos",
        body = JsonBody(MemosSyncRequest(memos), MemosSyncRequest.serializer()),
    )
}
