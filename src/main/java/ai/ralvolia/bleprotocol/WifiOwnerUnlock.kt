package ai.ralvolia.bleprotocol

/**
 * Owner-proof coordinator for platform transports. [exchange] sends one control frame and
 * returns its response body. [proof] receives the device nonce and returns the owner proof.
 */
public object WifiOwnerUnlock {
    /**
     * Runs the two-step challenge/open exchange. A locked or unavailable transport maps to
     * [WifiOwnerUnlockError.Unsupported] during the challenge step and to
     * [WifiOwnerUnlockError.Refused] during the open step.
     */
    public suspend fun run(
        exchange: suspend (ByteArray) -> ByteArray,
        proof: suspend (ByteArray) -> ByteArray,
    ) {
        val codec = WifiOwnerUnlockCodec
        // Only lock and unavailability are remapped here; malformed or refused challenge responses
        // propagate as the codec throws them.
        val challenge = try {
            codec.decodeChallenge(exchange(codec.challengeRequest()))
        } catch (e: BleError.WifiLocked) {
            throw WifiOwnerUnlockError.Unsupported()
        } catch (e: WifiManagementError.Unavailable) {
            throw WifiOwnerUnlockError.Unsupported()
        }
        // The proof is built outside the try, so failures from proof and a wrong-length
        // InvalidProof propagate unmapped.
        val openRequest = codec.openRequest(proof(challenge))
        try {
            codec.decodeOpen(exchange(openRequest))
        } catch (e: BleError.WifiLocked) {
            throw WifiOwnerUnlockError.Refused()
        } catch (e: WifiManagementError.Unavailable) {
            throw WifiOwnerUnlockError.Refused()
        }
    }
}
