package ai.ralvolia.bleprotocol

/**
 * Wire codec for the owner-gated Wi-Fi unlock frames.
 */
public object WifiOwnerUnlockCodec {
    public const val CHALLENGE_OPCODE: Int = 13
    public const val OPEN_OPCODE: Int = 14
    public const val NONCE_LENGTH: Int = 16
    public const val PROOF_LENGTH: Int = 32

    /** Encodes the challenge request. */
    public fun challengeRequest(): ByteArray = byteArrayOf(CHALLENGE_OPCODE.toByte())

    /** Encodes the open request with a [PROOF_LENGTH]-byte owner proof. */
    public fun openRequest(proof: ByteArray): ByteArray {
        if (proof.size != PROOF_LENGTH) throw WifiOwnerUnlockError.InvalidProof()
        // The request is always 33 bytes: opcode 14 followed by the 32-byte proof.
        return byteArrayOf(OPEN_OPCODE.toByte()) + proof
    }

    /** Decodes a challenge response and returns the device nonce. */
    public fun decodeChallenge(body: ByteArray): ByteArray {
        if (body.size < 2 || body[0] != CHALLENGE_OPCODE.toByte()) throw WifiManagementError.InvalidResponse()
        if (body[1] != 0.toByte()) throw WifiOwnerUnlockError.Refused()
        // Status is checked before length, so a refusal need not carry a nonce; success must be
        // exactly 18 bytes: opcode, zero status, 16-byte nonce.
        if (body.size != 2 + NONCE_LENGTH) throw WifiManagementError.InvalidResponse()
        return body.copyOfRange(2, body.size)
    }

    /** Decodes an open response; throws unless it reports success. */
    public fun decodeOpen(body: ByteArray) {
        if (body.size < 2 || body[0] != OPEN_OPCODE.toByte()) throw WifiManagementError.InvalidResponse()
        if (body[1] != 0.toByte()) throw WifiOwnerUnlockError.Refused()
        // Success is exactly the two bytes 14, 0; any trailing bytes are rejected.
        if (body.size != 2) throw WifiManagementError.InvalidResponse()
    }
}
