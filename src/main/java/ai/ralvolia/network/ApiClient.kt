/*
 * Wraps an OkHttp client so the app can call its JSON API, upload and download files, and send
 * feedback, all through suspending functions. Most calls go through makeRequest, which builds the
 * URL from baseUrl and attaches headers and the bearer token, and then through execute, which runs
 * one OkHttp call with a per-request timeout and resumes the coroutine with what the read lambda
 * pulls from the response. perform and submitFeedback record timing diagnostics for requests that
 * carry the current token. perform can also re-authenticate once after a 401. Error bodies are
 * parsed by errorDetails into codes, messages and retry delays that become ApiError values. Calls
 * in flight are tracked in a shared set so cancelAllRequests can cancel them all.
 */
package ai.ralvolia.network

import ai.ralvolia.network.endpoints.ExportApi
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.ceil
import kotlin.reflect.KClass
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CookieJar
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.buffer
import okio.sink

/**
 * Holds mutable settings in volatile fields, so callers can change them from any thread while
 * requests are running; each request reads the current value when it is built.
 */
@SuppressWarnings("LongParameterList", "ReturnCount", "TooManyFunctions")
class ApiClient(
    baseUrl: HttpUrl = ServiceConfig.DEFAULT_BASE_URL,
    okHttpClient: OkHttpClient = OkHttpClient(),
    tokenProvider: TokenProviding? = null,
) {
    @Volatile
    var baseUrl: HttpUrl = baseUrl
        /**
         * Writes go only through updateBaseUrl; joinUrl reads this once per request, so one
         * request never mixes two bases.
         */
        private set
    @Volatile
    var tokenProvider: TokenProviding? = tokenProvider
    /**
     * Called at most once per perform after a 401; it should return true only when a retry has a
     * chance of succeeding with new credentials.
     */
    @Volatile
    var reauthenticate: (suspend () -> Boolean)? = null
    /**
     * Copied into each request's RequestTimeout tag by makeRequest, so changing it affects only
     * requests built afterwards.
     */
    @Volatile
    var requestTimeout: Duration = 15.seconds
    val diagnostics: TechnicalDiagnostics = TechnicalDiagnostics()
    /**
     * Kept only so clearCachedResponses can evict the caller's cache, because httpClient is built
     * with no cache.
     */
    private val sourceClient: OkHttpClient = okHttpClient
    /**
     * Derived client with caching and cookies disabled, so responses and session cookies are never
     * stored by this client.
     */
    internal val httpClient: OkHttpClient = okHttpClient.newBuilder()
        .cache(null)
        .cookieJar(CookieJar.NO_COOKIES)
        .build()
    /**
     * The set is synchronized for single calls, but copying it needs an explicit lock, so every
     * access also takes the set's own monitor.
     */
    private val activeCalls = Collections.synchronizedSet(mutableSetOf<Call>())
    private val json: Json = apiJson

    fun updateBaseUrl(url: HttpUrl) { baseUrl = url }

    fun clearCachedResponses() {
        // A failed eviction is ignored, and a client without a cache does nothing.
        try { sourceClient.cache?.evictAll() } catch (_: IOException) { }
    }

    fun cancelAllRequests(completion: (() -> Unit)? = null) {
        // Cancels a snapshot so calls that finish and remove themselves during the loop cannot
        // disturb the iteration; completion runs right after the cancel requests, not after the
        // calls end.
        val calls = synchronized(activeCalls) { activeCalls.toList() }
        calls.forEach { it.cancel() }; completion?.invoke()
    }

    fun makeAuthenticatedMediaRequest(endpoint: Endpoint): Request {
        val request = makeRequest(endpoint)
        // An Authorization header is present only when the endpoint asks for auth and the provider
        // has a non-empty token, so a media request is never sent without credentials.
        if (request.header("Authorization") == null) throw ApiError.Unauthorized(null)
        return request.newBuilder().header("Accept", "audio/*").build()
    }

    suspend fun <T> send(endpoint: Endpoint, deserializer: DeserializationStrategy<T>): T {
        val bytes = perform(endpoint)
        // Treats an empty 2xx body as valid when the caller asked for EmptyBody, which would
        // otherwise fail to decode as JSON.
        if (bytes.isEmpty() && deserializer.descriptor == EmptyBody.serializer().descriptor) {
            @Suppress("UNCHECKED_CAST") return EmptyBody() as T
        }
        return decode(bytes, deserializer)
    }

    suspend inline fun <reified T : Any> send(endpoint: Endpoint, type: KClass<T>): T =
        send(endpoint, kotlinx.serialization.serializer<T>())

    /**
     * Runs the request for its checks and errors only and discards the body.
     */
    suspend fun send(endpoint: Endpoint) { perform(endpoint) }

    /**
     * isRetry limits the 401 path to one re-authentication, so a server that keeps answering 401
     * cannot cause endless recursion.
     */
    private suspend fun perform(endpoint: Endpoint, isRetry: Boolean = false): ByteArray {
        val request = makeRequest(endpoint)
        val startedAt = System.nanoTime()
        // Captured before the request so the diagnostic recorded afterwards is tied to the
        // diagnostics generation that was current when the call started.
        val generation = diagnostics.generationToken()
        val response = try {
            execute(request) { RawResponse(it.code, it.headers, it.body!!.bytes()) }
        } catch (error: IOException) {
            // Transport failures are recorded with no status and a "timeout" or "transport_error"
            // code before being turned into ApiError.
            recordDiagnostic(endpoint, request, startedAt, generation, null, if (error.isTimeout) "timeout" else "transport_error")
            throw transportError(error)
        }
        // Parsed for every status, so a 2xx body with an error object also records its code in the
        // diagnostic.
        val errorCode = errorDetails(response.data).code
        recordDiagnostic(endpoint, request, startedAt, generation, response, errorCode)
        return when (response.status) {
            in 200..299 -> response.data
            401 -> {
                val reauth = reauthenticate
                // The retry calls makeRequest again, so it picks up whatever token reauthenticate
                // stored in the provider.
                if (!isRetry && reauth != null && reauth()) return perform(endpoint, true)
                // Reports the exact token that was rejected, which may differ from the provider's
                // current token if it changed meanwhile.
                invalidateCredentialUsedBy(request); errorDetails(response.data).run {
                    throw ApiError.Unauthorized(message, code)
                }
            }
            else -> errorDetails(response.data).run {
                // Only a structured error with a code becomes Server; the body's retryAfter wins
                // over the Retry-After header.
                if (code != null) throw ApiError.Server(response.status, code, message, retryAfter ?: retryAfterHeader(response.headers))
                throw ApiError.Http(response.status, message)
            }
        }
    }

    /**
     * Headers are applied in a fixed order so later ones win: X-Request-ID, then endpoint headers,
     * then Content-Type for a body, then Authorization last, which means an endpoint can override
     * the request ID but not the bearer token.
     */
    internal fun makeRequest(endpoint: Endpoint): Request {
        val url = joinUrl(endpoint.path, endpoint.pathIsPercentEncoded, endpoint.query)
        val builder = Request.Builder().url(url).tag(RequestTimeout::class.java, RequestTimeout(requestTimeout))
        builder.header("X-Request-ID", UUID.randomUUID().toString().lowercase())
        endpoint.headers.forEach { (name, value) -> builder.header(name, value) }
        // Authenticated requests are marked no-store so intermediaries are told not to keep them.
        if (endpoint.attachAuth) builder.header("Cache-Control", "no-store")
        val requestBody = endpoint.body?.let { body ->
            builder.header("Content-Type", JSON_CONTENT_TYPE)
            // Encoding failures surface as ApiError.Decoding with the shortened message from
            // safeDescription.
            val encoded = try { body.encode(json) } catch (error: SerializationException) {
                throw ApiError.Decoding("encode body: ${error.safeDescription()}")
            }
            encoded.toRequestBody(JSON_CONTENT_TYPE.toMediaType())
        } ?: if (endpoint.method.requiresBody()) ByteArray(0).toRequestBody() else null
        builder.method(endpoint.method.rawValue, requestBody)
        // An empty token is treated like no token, so no "Bearer " header with an empty value is
        // ever sent.
        if (endpoint.attachAuth) tokenProvider?.bearerToken?.takeIf { it.isNotEmpty() }?.let {
            builder.header("Authorization", "Bearer $it")
        }
        return builder.build()
    }

    /**
     * Records only requests that carried the provider's current token and whose path maps to a
     * known route template, so unauthenticated calls and unknown routes produce no event.
     */
    private fun recordDiagnostic(
        endpoint: Endpoint,
        request: Request,
        startedAt: Long,
        generation: UUID,
        response: RawResponse?,
        errorCode: String?,
    ) {
        val authenticatedRequest = tokenProvider?.bearerToken?.let {
            request.header("Authorization") == "Bearer $it"
        } == true
        if (!authenticatedRequest) return
        val route = diagnostics.routeTemplate(endpoint.path) ?: return
        // Elapsed time is measured with the monotonic nanoTime clock and clamped to Int.MAX_VALUE
        // ms, so a very long call cannot overflow the Int field.
        val durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt)
        diagnostics.record(
            FeedbackDiagnosticEvent(
                name = "request",
                route = route,
                method = endpoint.method.rawValue,
                status = response?.status,
                businessCode = errorCode,
                durationMs = durationMs.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                requestId = response?.headers?.get("X-Request-ID") ?: request.header("X-Request-ID"),
            ),
            generation,
        )
    }

    private fun invalidateCredentialUsedBy(request: Request) {
        val header = request.header("Authorization") ?: return
        // Only Bearer credentials are reported back to the provider; any other scheme is ignored.
        if (header.startsWith("Bearer ")) tokenProvider?.didReceiveUnauthorized(header.removePrefix("Bearer "))
    }

    /**
     * Builds its own multipart request with a caller-supplied token instead of the provider's, and
     * does not re-authenticate on 401.
     */
    suspend fun submitFeedback(
        metadata: FeedbackMetadata,
        screenshotData: ByteArray?,
        bearerToken: String,
    ): FeedbackReport {
        if (bearerToken.isEmpty()) throw ApiError.Unauthorized(null)
        // Metadata is encoded to a JSON element and converted to bytes here, so its size can be
        // checked before anything is sent.
        val metadataData = json.encodeToJsonElement(FeedbackMetadata.serializer(), metadata)
            .sortedKeys().toString().toByteArray()
        // Limits are 65,536 bytes of metadata and 5 MiB (5,242,880 bytes) of screenshot; larger
        // input fails locally as a 413 without a network call.
        if (metadataData.size > 65_536 || (screenshotData != null && screenshotData.size > 5 * 1024 * 1024))
            throw ApiError.Http(413, null)
        // A random UUID in the boundary keeps it from appearing inside the metadata or image bytes
        // in practice.
        val boundary = "Feedback-${UUID.randomUUID().toString().uppercase()}"
        val body = okio.Buffer()
        body.writeUtf8(
            "--$boundary\r\nContent-Disposition: form-data; name=\"metadata\"\r\n" +
                "Content-Type: $JSON_CONTENT_TYPE\r\n\r\n",
        )
        body.write(metadataData)
        screenshotData?.let { data ->
            // PNG files start with the signature bytes 0x89 'P' 'N' 'G'; anything else is sent as JPEG.
            val type = if (data.size >= 4 && data[0] == 0x89.toByte() &&
                data[1] == 0x50.toByte() && data[2] == 0x4E.toByte() && data[3] == 0x47.toByte()
            ) "image/png" to "png" else "image/jpeg" to "jpg"
            body.writeUtf8(
                "\r\n--$boundary\r\nContent-Disposition: form-data; name=\"screenshot\"; " +
                    "filename=\"screenshot.${type.second}\"\r\nContent-Type: ${type.first}\r\n\r\n",
            )
            body.write(data)
        }
        // The closing delimiter ends with "--", which marks the end of the multipart body.
        body.writeUtf8("\r\n--$boundary--\r\n")
        val endpoint = Endpoint(HttpMethod.POST, "/api/user/feedback")
        val contentType = "multipart/form-data; boundary=$boundary"
        // Starts from makeRequest to get the base URL, request ID and timeout tag, then replaces
        // the timeout with 45 s and sets Authorization, Content-Type and the POST body explicitly.
        val request = makeRequest(endpoint).newBuilder()
            .tag(RequestTimeout::class.java, RequestTimeout(45.seconds))
            .header("Authorization", "Bearer $bearerToken")
            .header("Content-Type", contentType)
            .header("Accept", JSON_CONTENT_TYPE)
            .post(body.readByteArray().toRequestBody(contentType.toMediaType()))
            .build()
        val startedAt = System.nanoTime()
        val generation = diagnostics.generationToken()
        val response = try {
            execute(request) { RawResponse(it.code, it.headers, it.body!!.bytes()) }
        } catch (error: IOException) {
            // Unlike perform, timeouts are also recorded as "transport_error" here, though
            // transportError still maps them to TimedOut.
            recordDiagnostic(endpoint, request, startedAt, generation, null, "transport_error")
            throw transportError(error)
        }
        val errorDetails = errorDetails(response.data)
        recordDiagnostic(endpoint, request, startedAt, generation, response, errorDetails.code)
        when (response.status) {
            in 200..299 -> return try {
                json.decodeFromString(FeedbackResponse.serializer(), response.data.decodeToString()).report
            } catch (_: SerializationException) { throw ApiError.Decoding("feedback receipt") }
            catch (_: IllegalArgumentException) { throw ApiError.Decoding("feedback receipt") }
            401 -> {
                // Reports the token passed in, not the provider's current one, since that is the
                // credential the server rejected.
                tokenProvider?.didReceiveUnauthorized(bearerToken); throw ApiError.Unauthorized(null)
            }
        }
        // Non-2xx responses other than 401 drop the server message; a code still selects Server
        // over Http.
        throw errorDetails.code?.let { ApiError.Server(response.status, it, null) } ?: ApiError.Http(response.status, null)
    }

    suspend fun feedbackScreenshot(id: String): ByteArray {
        val bytes = perform(FeedbackApi.screenshot(id))
        // The whole body has already been read into memory; this only rejects results over 5 MiB
        // afterwards.
        if (bytes.size > 5 * 1024 * 1024) throw ApiError.InvalidResponse()
        return bytes
    }

    /**
     * Sends a file to an upload URL with no bearer token or default headers; only the given
     * headers and a 120 s timeout are used.
     */
    suspend fun putPresignedFile(
        uploadUrl: String,
        method: String = "PUT",
        headers: Map<String, String> = emptyMap(),
        file: File,
    ) {
        val url = resolveUploadUrl(uploadUrl)
        val builder = Request.Builder().url(url).tag(RequestTimeout::class.java, RequestTimeout(120.seconds))
        headers.forEach { (name, value) -> builder.header(name, value) }
        // OkHttp throws IllegalArgumentException for a method that cannot carry a body or an
        // invalid method name; that is reported as InvalidUrl.
        try { builder.method(method, file.asRequestBody()) } catch (_: IllegalArgumentException) {
            throw ApiError.InvalidUrl()
        }
        val request = builder.build()
        val response = try {
            execute(request) { RawResponse(it.code, it.headers, it.body!!.bytes()) }
        } catch (error: IOException) { throw transportError(error) }
        if (response.status !in 200..299) {
            throw ApiError.Http(response.status, message(response.data), true)
        }
    }

    /**
     * Loads the whole file into memory and builds a single-part multipart body; unlike perform it
     * records no diagnostics and never re-authenticates.
     */
    suspend fun <T> uploadMultipart(
        path: String,
        fieldName: String,
        filename: String,
        mimeType: String,
        file: File,
        headers: Map<String, String> = emptyMap(),
        deserializer: DeserializationStrategy<T>,
    ): T {
        val fileData = file.readBytes()
        val boundary = "Boundary-${UUID.randomUUID().toString().uppercase()}"
        val body = okio.Buffer()
        body.writeUtf8("--$boundary\r\n")
        body.writeUtf8("Content-Disposition: form-data; name=\"$fieldName\"; filename=\"$filename\"\r\n")
        body.writeUtf8("Content-Type: $mimeType\r\n\r\n"); body.write(fileData)
        body.writeUtf8("\r\n--$boundary--\r\n")
        val contentType = "multipart/form-data; boundary=$boundary"
        val builder = Request.Builder().url(joinUrl(path, false, emptyList()))
            .tag(RequestTimeout::class.java, RequestTimeout(120.seconds))
            .header("Cache-Control", "no-store")
            .header("Content-Type", contentType); builder.header("Accept", JSON_CONTENT_TYPE)
        // Caller headers are applied after the defaults, so they can replace Content-Type or
        // Accept, but the bearer token set next always overrides any Authorization header they
        // pass.
        headers.forEach { (name, value) -> builder.header(name, value) }
        tokenProvider?.bearerToken?.takeIf { it.isNotEmpty() }?.let { builder.header("Authorization", "Bearer $it") }
        val request = builder.post(body.readByteArray().toRequestBody(contentType.toMediaType())).build()
        val response = try {
            execute(request) { RawResponse(it.code, it.headers, it.body!!.bytes()) }
        } catch (error: IOException) { throw transportError(error) }
        when (response.status) {
            in 200..299 -> return decode(response.data, deserializer)
            401 -> {
                invalidateCredentialUsedBy(request)
                throw ApiError.Unauthorized(message(response.data))
            }
        }
        throw ApiError.Http(response.status, message(response.data))
    }

    suspend inline fun <reified T : Any> uploadMultipart(
        path: String,
        fieldName: String,
        filename: String,
        mimeType: String,
        file: File,
        headers: Map<String, String> = emptyMap(),
        type: KClass<T>,
    ): T = uploadMultipart(
        path = path,
        fieldName = fieldName,
        filename = filename,
        mimeType = mimeType,
        file = file,
        headers = headers,
        deserializer = kotlinx.serialization.serializer<T>(),
    )

    /**
     * Streams only 2xx bodies to disk; error bodies are discarded and only the status reaches the
     * caller.
     */
    suspend fun download(path: String, destination: File): File {
        val request = makeRequest(Endpoint(HttpMethod.GET, path))
        val status = try {
            execute(request) {
                if (it.code in 200..299) it.writeBody(destination)
                it.code
            }
        } catch (error: IOException) { throw transportError(error) }
        if (status !in 200..299) throw ApiError.Http(status, null)
        return destination
    }

    suspend fun downloadExport(id: String, ticket: String, destination: File): File {
        // Both an export ticket and a bearer token are required; a missing one fails locally
        // before any network call.
        if (ticket.isEmpty()) throw ApiError.Unauthorized(null)
        val initialRequest = makeRequest(ExportApi.file(id))
        if (initialRequest.header("Authorization") == null) throw ApiError.Unauthorized(null)
        val request = initialRequest.newBuilder()
            .tag(RequestTimeout::class.java, RequestTimeout(120.seconds))
            .header("Accept", "application/zip")
            .header("X-Export-Download-Token", ticket)
            .build()
        val response = try {
            execute(request) {
                if (it.code in 200..299) {
                    it.writeBody(destination)
                    // The body was already streamed to disk, so the in-memory data is left empty
                    // for successful responses.
                    RawResponse(it.code, it.headers, ByteArray(0))
                } else {
                    // Error bodies are small JSON documents read into memory so errorDetails can
                    // parse them.
                    RawResponse(it.code, it.headers, it.body!!.bytes())
                }
            }
        } catch (error: IOException) { throw transportError(error) }
        if (response.status in 200..299) return destination
        val details = errorDetails(response.data)
        when (response.status) {
            401 -> {
                invalidateCredentialUsedBy(request)
                throw ApiError.Unauthorized(details.message, details.code)
            }
        }
        throw details.code?.let {
            ApiError.Server(response.status, it, details.message, details.retryAfter ?: retryAfterHeader(response.headers))
        } ?: ApiError.Http(response.status, details.message)
    }

    /**
     * Gives each download a unique name with the export prefix so purgeTemporaryExportFiles can
     * find and remove it later.
     */
    fun newExportDownloadFile(directory: File): File =
        File(directory, "$EXPORT_DOWNLOAD_PREFIX${UUID.randomUUID().toString().uppercase()}.zip")

    fun purgeTemporaryExportFiles(directory: File) {
        // listFiles returns null for a missing or unreadable directory, which makes this a no-op;
        // hidden files are never deleted.
        directory.listFiles()?.forEach { file ->
            if (!file.isHidden && file.name.startsWith(EXPORT_DOWNLOAD_PREFIX)) file.delete()
        }
    }

    fun removeTemporaryExportFile(file: File, directory: File) {
        val parent = file.absoluteFile.parentFile ?: return
        // Comparing canonical paths keeps the delete inside the given directory, even if the path
        // uses ".." or links, and the prefix check limits it to files this client created.
        if (parent.canonicalFile == directory.canonicalFile && file.name.startsWith(EXPORT_DOWNLOAD_PREFIX)) {
            file.delete()
        }
    }

    // Streams into a ".part" file first so a failed download never leaves a partial file at the destination.
    private fun Response.writeBody(destination: File) {
        // Uses the absolute path so a relative destination still has a parent directory for the
        // ".part" file.
        val parent = destination.absoluteFile.parentFile
        val temporary = File(parent, "${destination.name}.part")
        try {
            temporary.sink().buffer().use { output -> output.writeAll(body!!.source()) }
            // The old destination is deleted first because renameTo may not replace an existing
            // file on every platform.
            if (destination.exists() && !destination.delete()) throw IOException("cannot replace ${destination.name}")
            if (!temporary.renameTo(destination)) throw IOException("cannot move download into place")
        } catch (error: IOException) {
            // On any failure both files are removed, so an earlier file at the destination is lost
            // too.
            temporary.delete(); destination.delete(); throw error
        }
    }

    /**
     * Absolute http or https URLs are used as given; anything else is treated as a path plus an
     * optional query relative to baseUrl.
     */
    internal fun resolveUploadUrl(uploadUrl: String): HttpUrl =
        if (ABSOLUTE_URL.containsMatchIn(uploadUrl)) (uploadUrl.toHttpUrlOrNull() ?: throw ApiError.InvalidUrl()) else {
            val pathEnd = uploadUrl.indexOf('?')
            val path = if (pathEnd >= 0) uploadUrl.substring(0, pathEnd) else uploadUrl
            val query = if (pathEnd >= 0) uploadUrl.substring(pathEnd + 1) else null
            try {
                // Path and query are set as already encoded, so the input must already be valid
                // percent-encoded text; anything the builder rejects becomes InvalidUrl.
                baseUrl.newBuilder()
                    .encodedPath(baseUrl.encodedPath.trimEnd('/') + path)
                    .also { builder -> query?.let(builder::encodedQuery) }
                    .build()
            } catch (_: IllegalArgumentException) { throw ApiError.InvalidUrl() }
        }

    private fun joinUrl(path: String, pathIsPercentEncoded: Boolean, query: List<QueryItem>): HttpUrl {
        val base = baseUrl
        // Raw paths are encoded by ApiPath.encodePath; paths flagged as already encoded are used
        // as they are, so they are not encoded twice.
        val encodedPath = if (pathIsPercentEncoded) path else ApiPath.encodePath(path)
        return try {
            // The base path's trailing slash is trimmed so base "/api/" plus "/items" gives
            // "/api/items", not "/api//items".
            val builder = base.newBuilder().encodedPath(base.encodedPath.trimEnd('/') + encodedPath)
            if (query.isNotEmpty()) {
                // A non-empty query replaces any query on baseUrl; an empty list keeps the base
                // query unchanged.
                builder.query(null)
                query.forEach { builder.addQueryParameter(it.name, it.value) }
            }
            builder.build()
        } catch (_: IllegalArgumentException) { throw ApiError.InvalidUrl() }
    }

    /**
     * Both serialization errors and IllegalArgumentException are wrapped, so callers see only
     * ApiError.Decoding.
     */
    private fun <T> decode(data: ByteArray, deserializer: DeserializationStrategy<T>): T = try {
        json.decodeFromString(deserializer, data.decodeToString())
    } catch (error: SerializationException) {
        throw ApiError.Decoding(error.safeDescription())
    } catch (error: IllegalArgumentException) {
        throw ApiError.Decoding(error.safeDescription())
    }

    /**
     * Holds the fully buffered body, so the OkHttp response can be closed before the data is used.
     */
    private class RawResponse(val status: Int, val headers: Headers, val data: ByteArray)

    private suspend fun <T> execute(request: Request, read: (Response) -> T): T {
        val duration = request.tag(RequestTimeout::class.java)?.duration ?: requestTimeout
        val milliseconds = duration.inWholeMilliseconds
        /**
         * newBuilder shares the connection pool and dispatcher with httpClient, so the per-request
         * timeouts cost no new connections.
         */
        val call = httpClient.newBuilder()
            .connectTimeout(milliseconds, TimeUnit.MILLISECONDS)
            .readTimeout(milliseconds, TimeUnit.MILLISECONDS)
            .writeTimeout(milliseconds, TimeUnit.MILLISECONDS)
            .build()
            .newCall(request)
        synchronized(activeCalls) { activeCalls.add(call) }
        return try {
            suspendCancellableCoroutine { continuation ->
                continuation.invokeOnCancellation { call.cancel() }
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        continuation.resumeWithException(e)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        val result = try {
                            // read runs on OkHttp's callback thread inside use, so the response is
                            // closed even when read throws; that exception is passed to the caller
                            // instead of a result.
                            response.use(read)
                        } catch (error: Exception) {
                            continuation.resumeWithException(error)
                            return
                        }
                        continuation.resume(result)
                    }
                })
            }
        } finally { synchronized(activeCalls) { activeCalls.remove(call) } }
    }

    /**
     * retryAfter is in whole seconds, rounded up from the server value.
     */
    data class ErrorDetails(val code: String?, val message: String?, val retryAfter: Int? = null)

    @Suppress("ThrowingOrReturningInsideExpression")
    companion object {
        private const val JSON_CONTENT_TYPE = "application/json"
        private const val EXPORT_DOWNLOAD_PREFIX = "clawchip-export-"
        private val ABSOLUTE_URL = Regex("^https?://", RegexOption.IGNORE_CASE)

        internal fun message(data: ByteArray): String? = errorDetails(data).message

        /**
         * Accepts three shapes: {"error":{"code","message","retryAfter"}}; {"error":"text"}, which
         * becomes the message; and {"message":"text"}. Empty, non-object or invalid JSON gives all
         * nulls. When "error" is an object, the other two shapes are not checked.
         */
        internal fun errorDetails(data: ByteArray): ErrorDetails {
            if (data.isEmpty()) return ErrorDetails(null, null)
            val root = try {
                apiJson.parseToJsonElement(data.decodeToString()) as? JsonObject
            } catch (_: SerializationException) {
                null
            } ?: return ErrorDetails(null, null)
            val code = root["error"]
            if (code is JsonObject) return ErrorDetails(
                code.nonEmptyString("code"),
                code.nonEmptyString("message"),
                (code["retryAfter"] as? JsonPrimitive)?.content?.toDoubleOrNull()?.let(::wholeSeconds),
            )
            return root.nonEmptyString("error")?.let { ErrorDetails(null, it) }
                ?: root.nonEmptyString("message")?.let { ErrorDetails(null, it) } ?: ErrorDetails(null, null)
        }

        internal fun retryAfterHeader(headers: Headers): Int? = headers["Retry-After"]?.trim()
            ?.toDoubleOrNull()?.let(::wholeSeconds)
        /**
         * Rounds up, so 0.2 becomes 1 and 3.0 stays 3; negative, NaN and infinite values give
         * null.
         */
        private fun wholeSeconds(value: Double): Int? = if (value.isFinite() && value >= 0)
            ceil(value).toInt() else null

        private fun JsonObject.nonEmptyString(key: String) =
            (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotEmpty() }
        /**
         * Matches socket timeouts plus interrupted I/O whose message is exactly "timeout".
         */
        private val IOException.isTimeout get() = this is SocketTimeoutException || this is InterruptedIOException && message == "timeout"
        private fun transportError(error: IOException): ApiError =
            if (error.isTimeout) ApiError.TimedOut() else ApiError.Transport(error.message ?: error.javaClass.simpleName)
        private fun HttpMethod.requiresBody() = this == HttpMethod.POST || this == HttpMethod.PUT || this == HttpMethod.PATCH
        /**
         * Keeps only the first line of the text before any "JSON input:" marker, so "Unexpected
         * token\nJSON input: {...}" becomes "Unexpected token" and response body excerpts stay out
         * of the error.
         */
        private fun Exception.safeDescription(): String =
            (message ?: this::class.java.simpleName).substringBefore("JSON input:").trim().lineSequence().first()
    }
}
