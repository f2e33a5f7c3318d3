package ai.ralvolia.network

import kotlinx.serialization.serializer

/**
 * One typed request description.
 *
 * @property pathIsPercentEncoded true when [path] is already percent-encoded.
 */
data class Endpoint(
    val method: HttpMethod,
    val path: String,
    val query: List<QueryItem> = emptyList(),
    val headers: Map<String, String> = emptyMap(),
    val body: JsonBody<*>? = null,
    val attachAuth: Boolean = true,
    val pathIsPercentEncoded: Boolean = false,
    val redactPath: Boolean = false,
    val isModification: Boolean = false,
    val cacheable: Boolean = false,
)

/** Creates a [JsonBody] for [value] using the serializer of its reified type. */
inline fun <reified T> jsonBody(value: T): JsonBody<T> = JsonBody(value, serializer<T>())
