package ai.ralvolia.bleprotocol

import kotlin.random.Random

/**
 * The pure-decision core of the incremental scan-read loop. Platform code performs the reads
 * the decisions call for.
 */
object WifiScanSession {
    /** The next scan request-id: uniform over the nonzero UInt32 range (never zero). */
    fun newRequestId(random: Random = Random.Default): UInt =
        random.nextLong(1, 1L shl 32).toUInt()

    /** What to do after a results frame has been validated and (when READY) merged. */
    sealed interface Step {
        /** Issue the next page read. */
        data object NextPage : Step
        /** Still scanning: wait. */
        data object Wait : Step
        /** All pages collected. */
        data class Done(val networks: List<WifiNetwork>) : Step
    }

    /**
     * Validate one page against [accumulator] and fold it in for READY.
     * @throws BleError.WifiScanFailed on a FAILED state.
     * @throws BleError.InvalidWifiResponse on IDLE, or a wrong version or request-id.
     */
    @Throws(BleError.InvalidWifiResponse::class, BleError.WifiScanFailed::class)
    fun handlePage(page: WifiScanPage, accumulator: WifiScanAccumulator): Step {
        // Checked before the state, so a FAILED or READY page from another request or protocol
        // version is rejected as invalid rather than reported or merged.
        if (page.version != 1 || page.requestId != accumulator.requestId) {
            throw BleError.InvalidWifiResponse()
        }
        return when (page.state) {
            // IDLE is treated as a protocol error, not a reason to wait.
            WifiScanPage.State.IDLE -> throw BleError.InvalidWifiResponse()
            WifiScanPage.State.FAILED -> throw BleError.WifiScanFailed()
            // A scanning page leaves the accumulator untouched.
            WifiScanPage.State.SCANNING -> Step.Wait
            WifiScanPage.State.READY -> {
                accumulator.append(page)
                // Completion is tested after appending, so the page just merged counts toward it.
                if (accumulator.isComplete) Step.Done(accumulator.networks) else Step.NextPage
            }
        }
    }

    /** True for disconnects and timeouts. */
    fun isTransient(error: Throwable): Boolean = when (error) {
        is BleError.Disconnected -> true
        is BleError.TimedOut -> true
        else -> false
    }
}
