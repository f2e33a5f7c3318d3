package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class OnboardingWiFiProofResponse(
    /** The proof as 64 hex characters. */
    val proof: String,
) {
    /**
     * The decoded [proof] bytes, or `null` if [proof] is not exactly 64 ASCII hex characters.
     */
    val proofData: ByteArray?
        get() {
            // Each byte comes from two characters, high nibble first, so 64 characters give 32
            // bytes.
            if (proof.length != 64 || proof.any { it > '\u007f' }) return null
            return ByteArray(32) { i ->
                val hi = nibble(proof[i * 2]) ?: return null
                val lo = nibble(proof[i * 2 + 1]) ?: return null
                ((hi shl 4) or lo).toByte()
            }
        }

    private fun nibble(c: Char): Int? = when (c) {
        in '0'..'9' -> c - '0'
        in 'A'..'F' -> c - 'A' + 10
        in 'a'..'f' -> c - 'a' + 10
        else -> null
    }
}
