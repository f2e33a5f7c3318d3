package ai.ralvolia.appcore

import ai.ralvolia.network.ApiClient
import ai.ralvolia.network.endpoints.AskApi
import ai.ralvolia.network.models.AskAnswer
import ai.ralvolia.network.models.AskHistoryResponse

/**
 * Ask client: creates an answer from one question plus a time zone, loads saved answer history,
 * and deletes a saved answer. Failures propagate to the caller; the service does no retry of its own.
 */
class AskService(private val api: ApiClient) {

    /** Asks a question and returns the answer. [timeZone] is the resolved Focus time zone. */
    suspend fun ask(question: String, timeZone: String): AskAnswer =
        api.send(AskApi.ask(question, timeZone), AskAnswer.serializer())

    /**
     * Loads one page of saved answer history. [before] is the cursor to continue from; null starts
     * from the beginning.
     */
    suspend fun history(before: String? = null, limit: Int = 20): List<AskAnswer> =
        api.send(AskApi.history(before, limit), AskHistoryResponse.serializer()).items

    /** Deletes one saved answer. */
    suspend fun delete(id: String) {
        // The result is discarded. Returning normally means success, and a failure from send
        // propagates to the caller.
        api.send(AskApi.delete(id))
    }
}
