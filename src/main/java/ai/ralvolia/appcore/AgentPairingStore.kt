package ai.ralvolia.appcore

import ai.ralvolia.network.ApiClient
import ai.ralvolia.network.endpoints.AgentApi
import ai.ralvolia.network.models.AgentBinding
import ai.ralvolia.network.models.AgentGuide
import ai.ralvolia.network.models.PairSessionResponse
import ai.ralvolia.network.models.PairStartResponse
import ai.ralvolia.network.models.RevokeResponse
import java.time.Clock
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.toJavaDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the agent pairing handshake state: the current binding, the live
 * `pair/start` response, the session status, loading and last error.
 *
 * State writes from in-flight work are guarded by a generation counter
 * that [reset] bumps, so stale work never overwrites newer state.
 */
class AgentPairingStore(
    private val api: ApiClient,
    private val scope: CoroutineScope,
    private val clock: Clock = Clock.systemUTC(),
    private val errorText: ErrorText = ErrorText.Message,
) {
    private val _binding = MutableStateFlow<AgentBinding?>(null)
    val binding: StateFlow<AgentBinding?> = _binding.asStateFlow()

    private val _pairing = MutableStateFlow<PairStartResponse?>(null)
    val pairing: StateFlow<PairStartResponse?> = _pairing.asStateFlow()

    private val _status = MutableStateFlow("")
    val status: StateFlow<String> = _status.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    private var pollJob: Job? = null
    private var generation: Long = 0

    /** Whether the pairing session has been consumed. */
    val isPaired: Boolean
        get() = status.value == "consumed"

    /**
     * The guides the live pairing handshake hands back: preferred, from
     * the `pair/start` response; otherwise whatever the current binding
     * already carries.
     */
    val guides: List<AgentGuide>
        get() = pairing.value?.agentGuides ?: (binding.value?.agentGuides ?: emptyList())

    /** The pairing code from the current `pair/start` response, or empty. */
    val code: String
        get() = pairing.value?.code ?: ""

    /** Loads the binding row; failures are ignored and clear the binding. */
    suspend fun loadBinding() {
        val myGeneration = generation
        _isLoading.value = true
        try {
            val result: AgentBinding? = try {
                api.send(AgentApi.binding(), AgentBinding.serializer())
            } catch (ce: CancellationException) {
                throw ce
            } catch (_: Exception) {
                null
            }
            if (myGeneration != generation) return
            _binding.value = result
        } finally {
            // Cleared only for the current generation, because reset has already set it false and
            // newer work may own the flag.
            if (myGeneration == generation) _isLoading.value = false
        }
    }

    /**
     * Starts the pairing handshake: resets pairing and status state, then
     * begins polling for completion.
     */
    suspend fun startPairing() {
        val myGeneration = generation
        _isLoading.value = true
        // Set before the request so observers see pending while pair/start is in flight.
        _status.value = "pending"
        _lastError.value = null
        _pairing.value = null

        try {
            val response: PairStartResponse = api.send(AgentApi.pairStart(), PairStartResponse.serializer())
            if (myGeneration != generation) return
            _pairing.value = response
            startPolling()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            if (myGeneration != generation) return
            _lastError.value = errorText.of(e)
        } finally {
            if (myGeneration == generation) _isLoading.value = false
        }
    }

    /** Cancels the poll loop but leaves [pairing]/[status] untouched. */
    fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    /**
     * Revokes the agent binding for [host], clears the local pairing state
     * and loads the binding again. Returns whether the revoke succeeded.
     */
    suspend fun revoke(host: String? = null): Boolean {
        val myGeneration = generation
        _isLoading.value = true
        try {
            api.send(AgentApi.revoke(host), RevokeResponse.serializer())
            if (myGeneration != generation) return false
            _pairing.value = null
            _status.value = ""
            // loadBinding swallows its own errors, so lastError is cleared after it regardless of
            // the reload outcome.
            loadBinding()
            _lastError.value = null
            return true
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            if (myGeneration != generation) return false
            _lastError.value = errorText.of(e)
            return false
        } finally {
            if (myGeneration == generation) _isLoading.value = false
        }
    }

    /** Cancels the poll loop and clears all transient state. */
    fun reset() {
        // Bumped first, so any in-flight call that resumes after this sees a mismatch and leaves
        // the cleared state alone.
        generation += 1
        stopPolling()
        _binding.value = null
        _pairing.value = null
        _status.value = ""
        _isLoading.value = false
        _lastError.value = null
    }

    /**
     * Polls the current pairing session until it is consumed, expires, is
     * cancelled, or the deadline (the server expiry, capped by
     * [POLL_BACKSTOP]) passes. Does nothing without a session token.
     */
    private fun startPolling() {
        stopPolling()

        val sessionToken = _pairing.value?.sessionToken
        // Without a token no loop starts, and status stays "pending" as startPolling set it.
        if (sessionToken.isNullOrEmpty()) return

        val pollGeneration = generation
        val deadline = run {
            val backstop = clock.instant().plus(POLL_BACKSTOP.toJavaDuration())
            val serverExpiry = _pairing.value?.expiresAt?.let(Instant::ofEpochSecond)
            // expiresAt is in epoch seconds. If it falls 10 minutes from now, polling stops at 10
            // minutes; if it falls 2 hours away, the 30-minute backstop wins.
            if (serverExpiry == null) backstop else minOf(serverExpiry, backstop)
        }

        // Declared before launch so the coroutine body can compare pollJob against its own handle.
        var job: Job? = null
        job = scope.launch {
            while (currentCoroutineContext().isActive && clock.instant() < deadline) {
                // The delay comes first, so the first session check goes out one interval (2 s)
                // after start.
                delay(POLL_INTERVAL)
                val pollResponse: PairSessionResponse = try {
                    api.send(AgentApi.pairSession(sessionToken), PairSessionResponse.serializer())
                } catch (ce: CancellationException) {
                    throw ce
                } catch (_: Exception) {
                    // A failed poll is retried on the next tick; the deadline still bounds the
                    // loop.
                    continue
                }
                // reset bumps generation, so a poll answer arriving after a reset is dropped and
                // the loop ends without writing state.
                if (pollGeneration != generation) return@launch
                // A missing status is treated as still pending.
                _status.value = pollResponse.status ?: "pending"
                if (pollResponse.isConsumed) {
                    loadBinding()
                    break
                }
                if (pollResponse.status == "expired" || pollResponse.status == "cancelled") break
            }
            // A later startPolling may already have installed a new job, so this loop clears the
            // handle only if it still points at itself.
            if (pollJob === job) pollJob = null
        }
        pollJob = job
    }

    companion object {
        private val POLL_INTERVAL = 2.seconds
        private val POLL_BACKSTOP = 30.minutes
    }
}
