package ai.ralvolia.appcore

import ai.ralvolia.network.ApiError
import ai.ralvolia.network.FeedbackDiagnostics
import ai.ralvolia.network.FeedbackMetadata
import ai.ralvolia.network.apiJson
import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class FeedbackStore {
    @Serializable
    private data class Payload(
        val ownerID: String,
        val metadata: FeedbackMetadata,
        val screenshot: String? = null,
    ) {
        /**
         * Throws IllegalArgumentException if the stored string is not valid Base64.
         */
        fun screenshotBytes(): ByteArray? = screenshot?.let { Base64.getDecoder().decode(it) }
    }
    companion object {
        private fun sameBytes(a: ByteArray?, b: ByteArray?): Boolean = a contentEquals b

        // SHA-256 over the canonical (key-sorted) metadata JSON followed by the screenshot bytes.
        private fun confirmationDigest(
            description: String,
            screenshot: ByteArray?,
            diagnostics: FeedbackDiagnostics,
            shareAccountInfo: Boolean,
        ): ByteArray {
            // The two empty-string fields are fixed, so the digest depends only on description,
            // shareAccountInfo and diagnostics.
            val metadata = FeedbackMetadata("", description, "", shareAccountInfo, diagnostics)
            val canonical = sorted(apiJson.encodeToJsonElement(FeedbackMetadata.serializer(), metadata)).toString()
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(canonical.toByteArray(Charsets.UTF_8))
            // A null screenshot and an empty one give the same digest.
            digest.update(screenshot ?: ByteArray(0))
            return digest.digest()
        }

        // Recursively orders object keys so the encoding is stable.
        private fun sorted(value: JsonElement): JsonElement = when (value) {
            is JsonObject -> JsonObject(value.entries.sortedBy { it.key }.associate { it.key to sorted(it.value) })
            is JsonArray -> JsonArray(value.map { sorted(it) })
            else -> value
        }

        private fun isTerminal(error: Exception): Boolean {
            val statusCode = (error as? ApiError)?.statusCode
            if (statusCode != null) {
                // Any 4xx except 401, 408 and 429 is final; those three, 5xx and other statuses
                // can be retried.
                return statusCode in 400..499 && statusCode !in setOf(401, 408, 429)
            }
            // An exception without a status code is terminal only if it is a FeedbackStoreError.
            return error is FeedbackStoreError
        }

        /**
         * Unauthorized is checked before isTerminal so a 401 asks for sign-in instead of reporting
         * a rejection.
         */
        private fun safeError(error: Exception): FeedbackStoreMessage = when {
            (error as? ApiError)?.isUnauthorized == true -> FeedbackStoreMessage.SIGN_IN_AGAIN
            isTerminal(error) -> FeedbackStoreMessage.SERVER_REJECTED
            else -> FeedbackStoreMessage.SAVED_WILL_RETRY
        }
    }
}
