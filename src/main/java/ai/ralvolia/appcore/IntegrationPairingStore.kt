/*
 * Drives a two-step pairing flow. scan parses a raw code against the API base URL and fetches a
 * preview, then decide sends approval or denial for that code. The snapshot, loading flag and
 * error key are published as state flows. A generation counter, bumped by reset, lets responses
 * that arrive after a reset be dropped. decide works only after a scan has stored both a code and
 * an approvable snapshot.
 */
package ai.ralvolia.appcore

import ai.ralvolia.network.ApiClient
import ai.ralvolia.network.ApiError
import ai.ralvolia.network.endpoints.IntegrationPairingApi
import ai.ralvolia.network.endpoints.IntegrationPairingCode
import ai.ralvolia.network.endpoints.IntegrationPairingSnapshot
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class IntegrationPairingStore(
    private val api: ApiClient,
    private val clock: Clock = Clock.systemUTC(),
) {
    private val _snapshot = MutableStateFlow<IntegrationPairingSnapshot?>(null)
    val snapshot: StateFlow<IntegrationPairingSnapshot?> = _snapshot.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorKey = MutableStateFlow<IntegrationPairingMessage?>(null)
    val errorKey: StateFlow<IntegrationPairingMessage?> = _errorKey.asStateFlow()

    private var scanCode: String? = null
    /**
     * Each reset increments this. A request captures the value and discards its response if the
     * value no longer matches.
     */
    private var generation = 0L

    fun canApprove(snapshot: IntegrationPairingSnapshot): Boolean =
        snapshot.canApprove(clock.instant())

    fun reset() {
        generation += 1
        scanCode = null
        _snapshot.value = null
        _errorKey.value = null
        _isLoading.value = false
    }

    suspend fun scan(raw: String) {
        // While any request is in flight a new scan is ignored, so it cannot reset state
        // underneath the running one.
        if (_isLoading.value) return
        reset()

        val code =
            try {
                IntegrationPairingCode.parse(raw, api.baseUrl).code
            } catch (_: IntegrationPairingCode.ParseError.WrongServer) {
                _errorKey.value = IntegrationPairingMessage.WrongServer
                return
            } catch (_: IntegrationPairingCode.ParseError) {
                _errorKey.value = IntegrationPairingMessage.Invalid
                return
            }

        scanCode = code
        val requestGeneration = generation
        _isLoading.value = true
        try {
            val loaded =
                api.send(
                    IntegrationPairingApi.preview(code),
                    IntegrationPairingSnapshot.serializer(),
                )
            // A reset during the await makes the generations differ, so the stale result leaves
            // the newer state untouched, including isLoading.
            if (requestGeneration != generation) return
            _isLoading.value = false
            // A preview that can no longer be approved at the clock's current instant is reported
            // as Closed, and the code is forgotten.
            if (!canApprove(loaded)) {
                _errorKey.value = IntegrationPairingMessage.Closed
                scanCode = null
                return
            }
            _snapshot.value = loaded
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Exception) {
            if (requestGeneration != generation) return
            _isLoading.value = false
            _errorKey.value = failure.errorKey()
            scanCode = null
        }
    }

    suspend fun decide(approve: Boolean) {
        val currentScanCode = scanCode
        val currentSnapshot = _snapshot.value
        if (_isLoading.value ||
            currentScanCode == null ||
            currentSnapshot == null ||
            !canApprove(currentSnapshot)
        ) {
            // While loading, the call returns without touching the error key. Otherwise a missing
            // or no-longer-approvable scan reports Closed.
            if (!_isLoading.value) _errorKey.value = IntegrationPairingMessage.Closed
            return
        }

        val requestGeneration = generation
        _isLoading.value = true
        _errorKey.value = null
        try {
            val decided =
                api.send(
                    IntegrationPairingApi.decide(currentScanCode, approve),
                    IntegrationPairingSnapshot.serializer(),
                )
            if (requestGeneration != generation) return
            _isLoading.value = false
            // The server must return the requested outcome: "approved" for true and "denied" for
            // false. Any other status reports Closed and keeps the earlier snapshot and code.
            if (decided.status != if (approve) "approved" else "denied") {
                _errorKey.value = IntegrationPairingMessage.Closed
                return
            }
            _snapshot.value = decided
            // Clearing the code makes a second decide on the same pairing report Closed.
            scanCode = null
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Exception) {
            if (requestGeneration != generation) return
            _isLoading.value = false
            // Unlike scan, the code is kept here, so decide can be retried after a failure.
            _errorKey.value = failure.errorKey()
        }
    }

    /**
     * Only ApiError status codes are inspected. 401 maps to SignIn, 404 or 410 to Closed, and any
     * other status or exception type to Network.
     */
    private fun Exception.errorKey(): IntegrationPairingMessage =
        when ((this as? ApiError)?.statusCode) {
            401 -> IntegrationPairingMessage.SignIn
            404, 410 -> IntegrationPairingMessage.Closed
            else -> IntegrationPairingMessage.Network
        }
}
