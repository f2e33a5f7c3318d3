/*
 * Checks that the BLE codecs refuse malformed device replies with typed errors instead of reading
 * them. WifiManagementCodec.decode judges a reply against the command it answers, so the
 * management cases pair each raw reply with a command. Owner-unlock replies are held to exact
 * lengths, and write-failure statuses are mapped to BleError or WifiOwnerUnlockError types. Scan
 * pages go through one shared WifiScanAccumulator, so the scan test's calls must run in the order
 * written.
 */
package ai.ralvolia.bleprotocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The device's replies the app must refuse rather than misread. */
class BleCodecErrorsTest {
    /**
     * Builds a ten-byte reply header: a leading 1, the status byte, the generation byte (7 unless
     * given), then seven zero bytes. Tests append body bytes to it with +.
     */
    private fun header(status: Int, generation: Int = 7) = byteArrayOf(1, status.toByte(), generation.toByte(), 0, 0, 0, 0, 0, 0, 0)

    @Test
    fun managementRepliesOfTheWrongLengthOrHeaderAreInvalid() {
        val upsert = WifiManagementCommand.Upsert("Home", "secret123", true)
        // Every reply here must fail as InvalidResponse. The cases are a body cut short, a
        // trailing byte, a generation of 0, another command's reply, and three bytes that are
        // shorter than the ten-byte header.
        val invalid = listOf(
            header(1) + byteArrayOf(2, 0, 5, 0, 0) to upsert, // new id cut short
            header(1) + byteArrayOf(4, 0, 9) to WifiManagementCommand.Delete(5u), // trailing byte
            header(1) + byteArrayOf(1, 0, 1, 5, 0, 0, 0, 1, 4) + "Hom".encodeToByteArray() to WifiManagementCommand.List,
            header(1, generation = 0) + byteArrayOf(1, 0, 0) to WifiManagementCommand.List,
            header(1) + byteArrayOf(4, 0) to WifiManagementCommand.List, // another command's reply
            byteArrayOf(1, 1, 7) to WifiManagementCommand.List,
        )
        // decode takes the command as well as the bytes, so each reply is checked against the
        // command it was paired with.
        invalid.forEach { (reply, command) ->
            assertThrows(WifiManagementError.InvalidResponse::class.java) { WifiManagementCodec.decode(reply, command) }
        }
        // A bare header with status 2 is refused as Unavailable, a different error from a
        // malformed reply.
        assertThrows(WifiManagementError.Unavailable::class.java) {
            WifiManagementCodec.decode(header(2), WifiManagementCommand.List)
        }
        // Status 1 with this two-byte body, in answer to an upsert, is reported as Full.
        assertThrows(WifiManagementError.Full::class.java) {
            WifiManagementCodec.decode(header(1) + byteArrayOf(2, 4), upsert)
        }
        // Status 0 with no body is not an error: decode returns a reply of false with both other
        // fields null.
        assertEquals(WifiManagementReply(false, null, null), WifiManagementCodec.decode(header(0), upsert))
    }

    @Test
    fun ownerUnlockRepliesMustHaveTheirExactLength() {
        val challenge = WifiOwnerUnlockCodec.CHALLENGE_OPCODE.toByte()
        // A 17-byte challenge reply (opcode, status 0, then 15 bytes) has the wrong length and is
        // refused rather than read.
        assertThrows(WifiManagementError.InvalidResponse::class.java) {
            WifiOwnerUnlockCodec.decodeChallenge(byteArrayOf(challenge, 0) + ByteArray(15))
        }
        // Status 1 with no body is a refusal by the device, kept apart from InvalidResponse.
        assertThrows(WifiOwnerUnlockError.Refused::class.java) { WifiOwnerUnlockCodec.decodeChallenge(byteArrayOf(challenge, 1)) }
        assertThrows(WifiManagementError.InvalidResponse::class.java) {
            WifiOwnerUnlockCodec.decodeOpen(byteArrayOf(WifiOwnerUnlockCodec.OPEN_OPCODE.toByte(), 0, 0))
        }
        // A 31-byte proof is rejected while building the open request, before anything could be
        // written.
        assertThrows(WifiOwnerUnlockError.InvalidProof::class.java) { WifiOwnerUnlockCodec.openRequest(ByteArray(31)) }
    }

    @Test
    fun aWriteRefusedWithStatus129IsALockedDevice() {
        // Status 129 maps to WifiLocked on both the plain write path and the owner-unlock path.
        // Other statuses differ by path: 3 is Refused on owner-unlock but a GattStatus carrying 3
        // on a plain write.
        assertTrue(BleTransportContract.writeFailure(129) is BleError.WifiLocked)
        assertTrue(BleTransportContract.ownerUnlockWriteFailure(129) is BleError.WifiLocked)
        assertTrue(BleTransportContract.ownerUnlockWriteFailure(3) is WifiOwnerUnlockError.Refused)
        assertEquals(3, (BleTransportContract.writeFailure(3) as BleError.GattStatus).status)
    }

    @Test
    fun scanPagesResumeAtTheNextOffsetAndMustArriveInOrder() {
        // Builds a page of scan 9 with the given state and offset, with one network at -50 per
        // SSID.
        fun page(state: WifiScanPage.State, offset: Int, vararg ssids: String) =
            WifiScanPage(1, 9u, state, offset, 2, ssids.map { WifiNetwork(it, -50, 0) })
        // One accumulator is shared by every handlePage call below, so each step depends on the
        // pages handled before it.
        val accumulator = WifiScanAccumulator(9u)

        // A SCANNING page with no networks asks to Wait. A READY page at offset 0 holding one
        // network asks for the NextPage.
        assertEquals(WifiScanSession.Step.Wait, WifiScanSession.handlePage(page(WifiScanPage.State.SCANNING, 0), accumulator))
        assertEquals(WifiScanSession.Step.NextPage, WifiScanSession.handlePage(page(WifiScanPage.State.READY, 0, "A"), accumulator))
        // A link lost here resumes with the page at nextOffset; a repeat of page 0 is refused.
        assertEquals(1, accumulator.nextOffset)
        // A separate accumulator, so the repeated offset-0 page is refused without disturbing the
        // shared one.
        val repeated = WifiScanAccumulator(9u).apply { append(page(WifiScanPage.State.READY, 0, "A")) }
        assertThrows(BleError.InvalidWifiResponse::class.java) { repeated.append(page(WifiScanPage.State.READY, 0, "A")) }
        // A FAILED page raises WifiScanFailed. The next step shows that network A is still held
        // afterwards.
        assertThrows(BleError.WifiScanFailed::class.java) {
            WifiScanSession.handlePage(page(WifiScanPage.State.FAILED, 1), accumulator)
        }
        // The READY page at offset 1 ends the scan: Done lists A then B, in page order.
        assertEquals(
            WifiScanSession.Step.Done(listOf(WifiNetwork("A", -50, 0), WifiNetwork("B", -50, 0))),
            WifiScanSession.handlePage(page(WifiScanPage.State.READY, 1, "B"), accumulator),
        )
        // A JSON page carrying only a version field is refused as InvalidWifiResponse.
        assertThrows(BleError.InvalidWifiResponse::class.java) { WifiScanPage.decode("""{"version":1}""".encodeToByteArray()) }
    }
}
