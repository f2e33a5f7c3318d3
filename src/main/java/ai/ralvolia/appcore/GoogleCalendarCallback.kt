/*
 * Parses an incoming app link and recognises only the SCHEME, HOST and PATH route, matching scheme
 * and host case-insensitively and ignoring trailing slashes on the path. A result query value of
 * ok yields Ok. Anything else yields Error carrying the reason parameter, or an empty reason when
 * that parameter is absent. Unparsable links and other routes yield null.
 */
package ai.ralvolia.appcore

import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder

sealed class GoogleCalendarCallback {
    data object Ok : GoogleCalendarCallback()

    data class Error(
        val reason: String,
    ) : GoogleCalendarCallback()

    companion object {
        const val SCHEME = "ralvolia"
        const val HOST = "integrations"
        const val PATH = "/google-calendar"

        fun parse(link: String): GoogleCalendarCallback? {
            val uri =
                try {
                    URI(link)
                } catch (_: URISyntaxException) {
                    return null
                }
            // uri.host is null for links without an authority; the nullable equals then returns
            // false, so such links fail the match.
            val matchesRoute =
                uri.scheme.equals(SCHEME, ignoreCase = true) &&
                    uri.host.equals(HOST, ignoreCase = true) &&
                    uri.rawPath?.trimEnd('/') == PATH
            if (!matchesRoute) return null

            val items = queryItems(uri.rawQuery)
            // When a key repeats, toMap keeps the later value.
            return if (items["result"] == "ok") Ok else Error(items["reason"].orEmpty())
        }

        /**
         * Splits on & and on each item's first =, so x=a=b gives the value a=b, then decodes both
         * parts as UTF-8 form encoding, turning + into a space. Items with no = or an empty key
         * are dropped, as are items whose percent escapes fail to decode; for example,
         * a=1&=x&b&c=%zz gives only a=1.
         */
        private fun queryItems(rawQuery: String?): Map<String, String> {
            if (rawQuery.isNullOrEmpty()) return emptyMap()
            return rawQuery
                .split('&')
                .mapNotNull { item ->
                    val separator = item.indexOf('=')
                    if (separator <= 0) {
                        return@mapNotNull null
                    }
                    try {
                        val key = URLDecoder.decode(item.substring(0, separator), Charsets.UTF_8.name())
                        val value = URLDecoder.decode(item.substring(separator + 1), Charsets.UTF_8.name())
                        key to value
                    } catch (_: IllegalArgumentException) {
                        null
                    }
                }.toMap()
        }
    }
}
