/*
 * Percent-encodes strings for URL paths byte by byte over their UTF-8 form, keeping only
 * characters that the given predicate allows. encodePathComponent keeps only unreserved
 * characters, so "/" becomes %2F; encodePath also keeps PATH_EXTRA.
 */
package ai.ralvolia.network

internal object ApiPath {
    private const val HEX = "0123456789ABCDEF"

    fun encodePathComponent(value: String): String = percentEncode(value) { it.isUnreserved() }

    fun encodePath(value: String): String = percentEncode(value) { it.isUnreserved() || it in PATH_EXTRA }

    private fun percentEncode(
        value: String,
        keep: (Char) -> Boolean,
    ): String =
        buildString(value.length) {
            for (byte in value.toByteArray(Charsets.UTF_8)) {
                val ch = (byte.toInt() and 0xFF).toChar()
                // Negative bytes belong to multi-byte UTF-8 sequences and are always escaped, so
                // "é" (bytes C3 A9) becomes "%C3%A9".
                if (byte >= 0 && keep(ch)) {
                    append(ch)
                } else {
                    append('%')
                    // Masking after the shift strips the sign extension of negative bytes.
                    append(HEX[(byte.toInt() shr 4) and 0x0F])
                    append(HEX[byte.toInt() and 0x0F])
                }
            }
        }

    private fun Char.isUnreserved(): Boolean =
        this in 'a'..'z' || this in 'A'..'Z' || this in '0'..'9' ||
            this == '-' || this == '.' || this == '_' || this == '~'

    // RFC 3986 sub-delims plus path-safe pchar extras. Spaces and the fragment
    // marker are not included, so they stay percent-encoded.
    private const val PATH_EXTRA = "/!$&'()*+,;=:@"
}
