package ai.ralvolia.network.endpoints

import okhttp3.HttpUrl
import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder
import java.util.Locale

/** Pure parser for `ralvolia://integration-pair`. */
class IntegrationPairingCode private constructor(val code: String) {
    sealed class ParseError(message: String) : Exception(message) {
        class Invalid : ParseError("invalid pairing code")
        class WrongServer : ParseError("pairing code is for another server")
    }

    companion object {
        fun parse(raw: String, server: HttpUrl): IntegrationPairingCode {
            // The limit counts UTF-8 bytes, not characters, so any input of 1024 bytes or more is
            // rejected before URI parsing.
            if (raw.toByteArray(Charsets.UTF_8).size >= 1024) throw ParseError.Invalid()
            val uri = parseUri(raw) ?: throw ParseError.Invalid()
            val path = uri.rawPath
            if (
                uri.scheme != "ralvolia" ||
                uri.host != "integration-pair" ||
                (path != null && path.isNotEmpty()) ||
                uri.rawUserInfo != null ||
                uri.port != -1 ||
                uri.rawFragment != null
            )
                throw ParseError.Invalid()
            // A missing query yields null, and a bad percent escape makes URLDecoder throw
            // IllegalArgumentException; both become Invalid.
            val items = try { queryItems(uri.rawQuery) } catch (_: IllegalArgumentException) { null } ?: throw ParseError.Invalid()
            // Duplicates fail too: v=1&v=1&code=... keeps size 3 but its key set shrinks to two.
            if (items.size != 3 || items.map { it.first }.toSet() != setOf("v", "origin", "code")) throw ParseError.Invalid()
            if (items.first { it.first == "v" }.second != "1") throw ParseError.Invalid()
            // A key without '=' has a null value and is rejected here or on the code line.
            val origin = parseUri(items.first { it.first == "origin" }.second ?: throw ParseError.Invalid()) ?: throw ParseError.Invalid()
            val code = items.first { it.first == "code" }.second ?: throw ParseError.Invalid()
            // Uppercase hex digits fail this check.
            if (code.length != 64 || code.any { it !in "0123456789abcdef" }) throw ParseError.Invalid()

            // Reparsing the server with java.net.URI lets both sides be compared by the same
            // parser.
            val expected = parseUri(server.toString()) ?: throw ParseError.WrongServer()
            // Strips IPv6 brackets, so [::1] compares equal and matches the loopback entry ::1.
            fun unpack(value: String?) = value?.removePrefix("[")?.removeSuffix("]")
            val originHost = unpack(origin.host)
            val expectedHost = unpack(expected.host)
            val scheme = origin.scheme
            // Ports compare as parsed, so an explicit :443 differs from an omitted port (-1).
            val sameServer = scheme == expected.scheme &&
                (originHost?.lowercase(Locale.ROOT) == expectedHost?.lowercase(Locale.ROOT)) &&
                origin.port == expected.port
            val originPath = origin.rawPath
            // Plain http is accepted only for loopback hosts.
            val allowedScheme = scheme == "https" || (originHost in loopbackHosts && scheme == "http")
            // The origin must be a bare scheme, host and optional port, with its path empty or a
            // single slash.
            if (!sameServer || origin.rawUserInfo != null || origin.rawQuery != null || origin.rawFragment != null ||
                (originPath != null && originPath.isNotEmpty() && origin.rawPath != "/") || !allowedScheme) throw ParseError.WrongServer()
            return IntegrationPairingCode(code)
        }

        private val loopbackHosts = setOf("127.0.0.1", "localhost", "::1")

        private fun parseUri(value: String): URI? = try { URI(value) } catch (_: URISyntaxException) { null }

        /**
         * Returns null for no query, an empty list for an empty one, otherwise each '&' item split
         * at its first '='.
         */
        private fun queryItems(rawQuery: String?): List<Pair<String, String?>>? {
            val raw = rawQuery ?: return null
            if (raw.isEmpty()) return emptyList()
            return raw.split('&').map { item ->
                val i = item.indexOf('=')
                if (i < 0) decode(item) to null else decode(item.substring(0, i)) to decode(item.substring(i + 1))
            }
        }

        /**
         * Escaping '+' first keeps it literal, because URLDecoder would otherwise turn it into a
         * space.
         */
        private fun decode(value: String): String =
            URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")
    }
}
