/*
 * Holds the API base URL and turns an override string into an OkHttp URL. normalize cleans and
 * parses the string, and resolve falls back to the default for a null, unparseable or retired
 * host.
 */
package ai.ralvolia.network

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

data class ServiceConfig(
    val baseUrl: HttpUrl = DEFAULT_BASE_URL
) {
    companion object {
        const val DEFAULT_BASE_URL_STRING = "https://api.service.example"
        val DEFAULT_BASE_URL: HttpUrl =
            DEFAULT_BASE_URL_STRING.toHttpUrl()

        private val retiredOverrideHosts: Set<String> =
            setOf("api.203-0-113-7.sslip.io")
        private val schemePattern = Regex("^https?://", RegexOption.IGNORE_CASE)

        fun normalize(raw: String): HttpUrl? {
            val trimmed = raw.trim()
            if (trimmed.isEmpty()) return null
            val candidate = if (schemePattern.containsMatchIn(trimmed)) {
                trimmed
            } else {
                "https://$trimmed"
            }.trimEnd('/')
            return candidate.toHttpUrlOrNull()
        }

        fun resolve(override: String?): HttpUrl {
            if (override == null) return DEFAULT_BASE_URL
            val normalized = normalize(override) ?: return DEFAULT_BASE_URL
            // Host matching against the retired set ignores case.
            return if (normalized.host.lowercase() in retiredOverrideHosts) {
                DEFAULT_BASE_URL
            } else {
                normalized
            }
        }
    }
}
