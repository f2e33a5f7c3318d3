/*
 * Turns a BLE central into suspending device operations: discovery scans, provisioning, adding
 * Wi-Fi, Wi-Fi management, owner unlock and Wi-Fi network scans. Every public operation runs
 * through call, which executes the block as an async child on the dispatcher and cancels it when
 * the current callCancellation job completes. Device operations obtain a Session from prepare,
 * which ends the previous current session, waits for that address's pending close from closing,
 * then connects and prepares characteristics under timeouts. endSession marks a session ended,
 * clears current and launches its close on closer, recording the job by address for the next
 * prepare. Reads, writes and subscribes go through step, which turns a timeout into
 * BleError.TimedOut for the named operation.
 */
package ai.ralvolia.ble

import ai.ralvolia.bleprotocol.BleError
import ai.ralvolia.bleprotocol.BleProtocol
import ai.ralvolia.bleprotocol.BleProtocolException
import ai.ralvolia.bleprotocol.BleTransportContract
import ai.ralvolia.bleprotocol.DeviceStatus
import ai.ralvolia.bleprotocol.DiscoveredDevice
import ai.ralvolia.bleprotocol.WifiManagementCodec
import ai.ralvolia.bleprotocol.WifiManagementCommand
import ai.ralvolia.bleprotocol.WifiManagementError
import ai.ralvolia.bleprotocol.WifiManagementResult
import ai.ralvolia.bleprotocol.WifiNetwork
import ai.ralvolia.bleprotocol.WifiOwnerUnlock
import ai.ralvolia.bleprotocol.WifiOwnerUnlockError
import ai.ralvolia.bleprotocol.WifiScanAccumulator
import ai.ralvolia.bleprotocol.WifiScanCommand
import ai.ralvolia.bleprotocol.WifiScanPage
import ai.ralvolia.bleprotocol.WifiScanSession

import java.util.HashMap
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The App's BLE service: discovers devices and runs provisioning and Wi-Fi management
 * over GATT.
 *
 * Each operation runs inside a cancellable [call], so [disconnect] cancels the operation
 * in flight and ends the current session. An ended session's link is closed on a separate
 * scope, and the next connect to the same device waits for that close.
 */
class RalvoliaBleService(
    private val central: BleCentral,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    scope: CoroutineScope = CoroutineScope(SupervisorJob()),
    private val timeSource: TimeSource = TimeSource.Monotonic,
    private val newScanRequestId: () -> UInt = { WifiScanSession.newRequestId() },
) : ProvisioningTransport, WifiOwnerUnlocking, WifiManaging {

    // Child of the caller's scope through a SupervisorJob parented to its Job: cancelling the
    // caller's scope cancels every session scope built from this one, while one failed child does
    // not cancel its siblings.
    private val scope: CoroutineScope = CoroutineScope(
        scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]) + dispatcher,
    )
    // Has no parent job, so link closes launched here keep running even after the caller's scope
    // is cancelled.
    private val closer = CoroutineScope(SupervisorJob() + dispatcher)

    // Maps a device address to the job closing its link; endSession writes entries (a later end
    // for the same address overwrites the earlier job) and waitUntilClosed removes them.
    private val closing = HashMap<String, Job>()

    // The session most recently created by prepare and not yet ended; the next prepare and
    // disconnect both end it.
    @Volatile
    private var current: Session? = null

    /**
     * Cancelled by [disconnect], which cancels every [call] waiting on it, and then
     * replaced by a fresh job.
     */
    @Volatile
    private var callCancellation: Job = Job()

    // Discovery with includeBound = false; scanManageable differs only by passing true to the
    // collector.
    override suspend fun scan(duration: Duration): List<DiscoveredDevice> = call {
        discover(duration, includeBound = false)
    }

    override suspend fun scanManageable(duration: Duration): List<DiscoveredDevice> = call {
        discover(duration, includeBound = true)
    }

    private suspend fun discover(
        duration: Duration,
        includeBound: Boolean,
    ): List<DiscoveredDevice> {
        waitUntilReady()
        // Filled by DiscoveryCollector; a repeated key replaces its value but keeps its first
        // insertion position.
        val found = LinkedHashMap<String, DiscoveredDevice>()
        // A requested duration below MIN_SCAN_DURATION is raised to it, so the scan never runs
        // shorter than that minimum.
        val window = maxOf(duration, BleTransportContract.MIN_SCAN_DURATION)
        // Collection runs until the deadline; this is the normal scan completion.
        withTimeoutOrNull(window) {
            central
                .advertisements()
                .collect(DiscoveryCollector(includeBound, found))
            // Keeps the block waiting if the advertisement flow completes early, so the scan still
            // lasts the full window; the null from the timeout is ignored.
            awaitCancellation()
        }
        return BleTransportContract.sortDiscoveries(found.values)
    }

    override suspend fun manageWifi(device: DiscoveredDevice, command: WifiManagementCommand): WifiManagementResult =
        call {
            manage(device, command)
        }

    /** Writes one management command and polls its result until it is ready or the deadline passes. */
    private suspend fun manage(device: DiscoveredDevice, command: WifiManagementCommand): WifiManagementResult {
        val session = prepare(device)
        try {
            val encoded = WifiManagementCodec.encode(command)
            // Size is checked before any write, against the payload limit derived from the
            // negotiated MTU.
            if (encoded.size > BleTransportContract.maxWriteLength(session.mtu)) {
                throw BleError.ValueTooLong(BleTransportContract.CharacteristicName.MANAGE_COMMAND)
            }
            val write = session.require(BleProtocol.MANAGE_UUID, BleTransportContract.CharacteristicName.WIFI_MANAGE)
            write(session, write, encoded)
            // The deadline is measured from after the command write, so the write itself does not
            // use up polling time.
            val deadline = timeSource.markNow() + BleTransportContract.MANAGE_DEADLINE
            // Fails at once only when MANAGE_DEADLINE is zero or negative.
            if (!deadline.hasNotPassedNow()) throw BleError.TimedOut(BleTransportContract.Operation.MANAGE_WIFI)
            val read = session.require(
                BleProtocol.MANAGE_RESULT_UUID,
                BleTransportContract.CharacteristicName.WIFI_MANAGE_RESULT,
            )
            // At least one read always happens; a reply counts only when it both decodes to a
            // result and is marked ready, otherwise the loop sleeps one MANAGE_POLL and checks the
            // deadline, so the total can exceed the deadline by up to one read.
            while (true) {
                val decoded = WifiManagementCodec.decode(read(session, read), command)
                val result = decoded.result
                if (result != null && decoded.ready) return result
                delay(BleTransportContract.MANAGE_POLL)
                if (!deadline.hasNotPassedNow()) throw BleError.TimedOut(BleTransportContract.Operation.MANAGE_WIFI)
            }
        } finally {
            // Runs on success, error and cancellation alike, so the link is always released after
            // a single command.
            endSession(session)
        }
    }

    override suspend fun unlockWifi(device: DiscoveredDevice, proof: suspend (ByteArray) -> ByteArray) {
        call {
            val session = prepare(device)
            try {
                // A device lacking either management characteristic is reported as Unsupported
                // rather than as a generic missing characteristic.
                if (!session.characteristics.contains(BleProtocol.MANAGE_UUID) ||
                    !session.characteristics.contains(BleProtocol.MANAGE_RESULT_UUID)
                ) {
                    throw WifiOwnerUnlockError.Unsupported()
                }
                // The unlock protocol drives the exchanges; each request becomes one
                // manageExchange on this session.
                WifiOwnerUnlock.run({ request -> unlockWifiExchange(session, request) }, proof)
            } finally {
                endSession(session)
            }
        }
    }

    /** One raw Manage_Wi-Fi exchange: writes the request and polls the result characteristic for a reply body. */
    internal suspend fun manageExchange(session: Session, request: ByteArray): ByteArray {
        // Guards repeated exchanges from WifiOwnerUnlock: once the link drops or the session is
        // ended, the next exchange fails immediately.
        if (!session.isUp) throw BleError.Disconnected()
        if (request.size > BleTransportContract.maxWriteLength(session.mtu)) {
            throw BleError.ValueTooLong(BleTransportContract.CharacteristicName.MANAGE_COMMAND)
        }
        val write = session.require(BleProtocol.MANAGE_UUID, BleTransportContract.CharacteristicName.WIFI_MANAGE)
        // Write failures go through ownerUnlockWriteFailure rather than the default writeFailure.
        write(session, write, request, OwnerUnlockFailureFunction(BleTransportContract))
        val deadline = timeSource.markNow() + BleTransportContract.OWNER_UNLOCK_REPLY_DEADLINE
        // Timeouts here surface as WifiManagementError.Unavailable, not BleError.TimedOut.
        if (!deadline.hasNotPassedNow()) throw WifiManagementError.Unavailable()
        val read = session.require(
            BleProtocol.MANAGE_RESULT_UUID,
            BleTransportContract.CharacteristicName.WIFI_MANAGE_RESULT,
        )
        while (true) {
            // A null body means the reply is not ready yet; the loop polls every OWNER_UNLOCK_POLL
            // until the deadline.
            val body = WifiManagementCodec.replyBody(read(session, read))
            if (body != null) return body
            delay(BleTransportContract.OWNER_UNLOCK_POLL)
            if (!deadline.hasNotPassedNow()) throw WifiManagementError.Unavailable()
        }
    }

    override suspend fun scanWifiNetworks(device: DiscoveredDevice, refresh: Boolean): List<WifiNetwork> = call {
        // Nullable so the finally block still works when prepare itself throws.
        var session: Session? = null
        try {
            val prepared = prepare(device)
            session = prepared
            // Devices with the scan-session characteristic get a live scan; others only offer a
            // cached list, which cannot satisfy a refresh.
            if (prepared.characteristics.contains(BleProtocol.SCAN_SESSION_UUID)) {
                freshWifiScan(device, prepared)
            } else {
                if (refresh) throw BleError.WifiRescanUnsupported()
                val scanUuid = prepared.require(BleProtocol.SCAN_UUID, BleTransportContract.CharacteristicName.WIFI_SCAN)
                val cached = read(prepared, scanUuid)
                BleProtocol.decodeWifiNetworks(cached)
            }
        } catch (error: CancellationException) {
            // Cancellation and BleError pass through unchanged; only other exceptions are remapped
            // below.
            throw error
        } catch (error: BleError) {
            throw error
        } catch (error: Exception) {
            // Any other failure means the device's answer could not be used.
            throw BleError.InvalidWifiResponse()
        } finally {
            // Ends only the first prepared session; if freshWifiScan already ended it, this is a
            // no-op, and sessions it opened itself are ended there.
            endSession(session)
        }
    }

    /** Fresh Scan: submit, poll to completion, page by offset; a dropped link re-establishes and resumes. */
    private suspend fun freshWifiScan(device: DiscoveredDevice, first: Session): List<WifiNetwork> {
        // One request id ties the submit command to every page request of this scan.
        val requestId = newScanRequestId()
        val accumulator = WifiScanAccumulator(requestId)
        var session: Session? = first
        // A single deadline covers submit, polling, paging and all reconnects, which bounds the
        // retry loop.
        val deadline = timeSource.markNow() + BleTransportContract.SCAN_SESSION_DEADLINE
        // Kept across reconnects so a dropped link after submission resumes paging instead of
        // resubmitting; a submit that fails transiently leaves it false and is retried with the
        // same id.
        var submitted = false
        try {
            while (true) {
                if (!deadline.hasNotPassedNow()) throw BleError.TimedOut(BleTransportContract.Operation.WIFI_SCAN)
                try {
                    // Reuses the held session only while it is up and exposes the scan-session
                    // characteristic; otherwise a new one is prepared and held.
                    val active = session?.takeIf { it.isUp && it.characteristics.contains(BleProtocol.SCAN_SESSION_UUID) }
                        ?: prepare(device).also { session = it }
                    val characteristic =
                        active.require(BleProtocol.SCAN_SESSION_UUID, BleTransportContract.CharacteristicName.WIFI_RESCAN)
                    if (!submitted) {
                        write(active, characteristic, WifiScanCommand.scan(requestId).encode())
                        submitted = true
                        // The pages are read over a new connection after the scan is submitted.
                        endSession(active)
                        session = null
                        delay(BleTransportContract.SCAN_SUBMIT_SETTLE)
                        // The next iteration finds session null and prepares a fresh connection
                        // before paging.
                        continue
                    }
                    // Asks for the page starting at the accumulator's next offset, then reads the
                    // reply back from the same characteristic.
                    write(active, characteristic, WifiScanCommand.page(requestId, accumulator.nextOffset).encode())
                    val page = WifiScanPage.decode(read(active, characteristic))
                    // Wait sleeps before asking again, NextPage loops immediately for the next
                    // offset, Done ends the session and returns the accumulated networks.
                    when (val step = WifiScanSession.handlePage(page, accumulator)) {
                        WifiScanSession.Step.Wait -> delay(BleTransportContract.SCAN_PAGE_POLL)
                        WifiScanSession.Step.NextPage -> Unit
                        is WifiScanSession.Step.Done -> {
                            endSession(session)
                            return step.networks
                        }
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Reconnectable errors end the held session, back off, and loop; the deadline
                    // check at the top decides when retrying stops.
                    if (!error.isReconnectable) throw error
                    endSession(session)
                    session = null
                    delay(BleTransportContract.SCAN_RECONNECT_BACKOFF)
                }
            }
        } catch (error: Throwable) {
            // Covers timeouts, cancellation and non-reconnectable errors, so whatever session is
            // held at that moment is ended before rethrowing.
            endSession(session)
            throw error
        }
    }

    /** Errors after which a fresh scan reconnects and resumes instead of failing. */
    private val Throwable.isReconnectable: Boolean
        get() = WifiScanSession.isTransient(this) ||
            (this is BleError.OperationFailed && failure == BleTransportContract.Failure.CONNECT_FAILED)

    override suspend fun provision(
        device: DiscoveredDevice,
        ssid: String,
        password: String,
        credential: suspend (DeviceStatus?) -> ByteArray,
        onStatus: (DeviceStatus) -> Unit,
    ) = call {
        // The session is not ended here; it stays current until disconnect or the next prepare
        // ends it.
        val session = prepare(device)
        send(session, ssid, password, credential, onStatus)
    }

    private suspend fun send(
        session: Session,
        ssid: String,
        password: String,
        credential: suspend (DeviceStatus?) -> ByteArray,
        onStatus: (DeviceStatus) -> Unit,
    ) {
        // Set before subscribing so status notifications reach the caller's callback.
        session.statusHandler = onStatus
        if (session.characteristics.contains(BleProtocol.STATUS_UUID)) {
            if (!BleTransportContract.canCarryStatus(session.mtu)) {
                throw BleError.OperationFailed(BleTransportContract.Failure.STATUS_MTU_TOO_SMALL)
            }
            // Launched undispatched, so the collector runs to its first suspension before the
            // subscribe request is written.
            collectStatus(session)
            subscribe(session, BleProtocol.STATUS_UUID)
            // Waits at most PHONE_STATUS_POLLS × PHONE_STATUS_POLL for a status; once phoneStatus
            // is non-null the remaining iterations return without sleeping.
            repeat(BleTransportContract.PHONE_STATUS_POLLS) {
                if (session.phoneStatus == null) delay(BleTransportContract.PHONE_STATUS_POLL)
            }
        }
        // phoneStatus is null when the device has no status characteristic or no status arrived
        // during the wait.
        val credentialValue = credential(session.phoneStatus)
        // Chunk size follows the MTU-derived write limit, so a smaller MTU yields more chunks.
        val token = BleProtocol.tokenChunks(credentialValue, BleTransportContract.maxWriteLength(session.mtu))
        token.forEachIndexed { index, chunk ->
            val tokenUuid = session.require(BleProtocol.TOKEN_UUID, BleTransportContract.CharacteristicName.ACCOUNT_CREDENTIAL)
            write(session, tokenUuid, chunk)
            // Gaps go only between chunks: three chunks give two TOKEN_CHUNK_GAP delays.
            if (index + 1 < token.size) delay(BleTransportContract.TOKEN_CHUNK_GAP)
        }
        // Checked only after the credential chunks have been written, so an over-long SSID or
        // password fails after the token is already sent.
        BleTransportContract.checkWifiCredentialLengths(
            ssid,
            password,
            BleTransportContract.maxWriteLength(session.mtu),
        )
        val ssidUuid = session.require(BleProtocol.SSID_UUID, BleTransportContract.CharacteristicName.SSID)
        write(session, ssidUuid, ssid.encodeToByteArray())
        // Separates the SSID write from the password write by a fixed gap.
        delay(BleTransportContract.SSID_PASSWORD_GAP)
        val passwordUuid = session.require(BleProtocol.PASSWORD_UUID, BleTransportContract.CharacteristicName.PASSWORD)
        write(session, passwordUuid, password.encodeToByteArray())
    }

    override suspend fun addWifi(
        device: DiscoveredDevice,
        ssid: String,
        password: String,
        onStatus: (DeviceStatus) -> Unit,
    ) = call {
        // Holds the first status whose code is terminal; later terminal statuses are ignored,
        // while every status is still forwarded to onStatus.
        var terminal: DeviceStatus? = null
        val session = prepare(device)
        try {
            send(
                session,
                ssid,
                password,
                { status -> WifiOnlyCredentialSupplier()(status) },
            ) { status ->
                if (terminal == null && status.code in BleTransportContract.ADD_WIFI_TERMINAL_CODES) terminal = status
                onStatus(status)
            }
        } catch (error: Throwable) {
            endSession(session)
            throw error
        }
        // The join deadline starts after the password write.
        val deadline = timeSource.markNow() + BleTransportContract.ADD_WIFI_DEADLINE
        while (true) {
            if (!deadline.hasNotPassedNow()) {
                endSession(session)
                throw BleError.TimedOut(BleTransportContract.Operation.JOIN_WIFI)
            }
            // Copied to a local because terminal is a captured var the status callback can change.
            val outcome = terminal
            if (outcome != null) {
                endSession(session)
                // addWifiFailure yields an exception for a failing terminal status and null for
                // success.
                BleTransportContract.addWifiFailure(outcome)?.let { throw it }
                return@call
            }
            // isUp is also false once the session has been ended, for example by disconnect.
            if (!session.isUp) {
                // With the link gone, the saved-network list tells whether the join succeeded.
                delay(BleTransportContract.ADD_WIFI_LINK_LOST_SETTLE)
                val saved = try {
                    // manage opens its own connection; its prepare ends the current session, which
                    // is this one unless another has replaced it.
                    manage(device, WifiManagementCommand.List)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    null
                }
                // A failed or unexpected list is treated like not joined yet: the loop continues,
                // settling and listing again each iteration until the deadline.
                if (saved is WifiManagementResult.Listed &&
                    BleTransportContract.savedListShowsJoined(saved.snapshot, ssid)
                ) {
                    return@call
                }
            } else {
                delay(BleTransportContract.ADD_WIFI_POLL)
            }
        }
    }

    override fun disconnect() {
        val cancellation = callCancellation
        // Replaced before cancelling, so calls starting after this point register on the fresh job
        // and are not aborted.
        callCancellation = Job()
        cancellation.cancel()
        val session = current ?: return
        // Cancelled immediately so status collection stops now; endSession, launched on closer,
        // then marks the session ended and closes its link.
        session.job.cancel()
        closer.launch { endSession(session) }
    }

    private suspend fun <T> call(block: suspend () -> T): T = withContext(dispatcher) {
        // The operation is a separate async child so it can be cancelled without cancelling the
        // waiting caller's own context.
        val operation = async { CallWork(block)(this) }
        // disconnect() cancels callCancellation, which aborts the running operation.
        val abortOnDisconnect = callCancellation.invokeOnCompletion {
            operation.cancel(CancellationException("disconnected by the App"))
        }
        try {
            operation.await()
        } finally {
            // Disposed so a finished call leaves no handler on a job that may live for many calls.
            abortOnDisconnect.dispose()
        }
    }

    private suspend fun waitUntilReady() {
        val deadline = timeSource.markNow() + BleTransportContract.POWER_ON_TIMEOUT
        while (true) {
            // Only Changing is polled; every other non-ready state throws immediately.
            when (central.adapterState()) {
                BleAdapterState.PoweredOn -> return
                BleAdapterState.PoweredOff -> throw BleError.PoweredOff()
                BleAdapterState.Unauthorized -> throw BleError.BluetoothUnauthorized()
                BleAdapterState.Unsupported -> throw BleError.BluetoothUnavailable()
                BleAdapterState.LocationOff -> throw BleError.LocationServicesOff()
                // With a POWER_ON_TIMEOUT of one second, a changing adapter is checked about five
                // times at ADAPTER_POLL spacing before timing out.
                BleAdapterState.Changing ->
                    if (deadline.hasPassedNow()) throw BleError.TimedOut(BleTransportContract.Operation.BLUETOOTH_INIT)
                    else delay(ADAPTER_POLL)
            }
        }
    }

    private suspend fun prepare(device: DiscoveredDevice): Session {
        waitUntilReady()
        // Drop the previous session and wait for its link to close before connecting.
        endSession(current)
        waitUntilClosed(device.id)
        // The session scope is parented to the service scope through its own SupervisorJob, so one
        // session's job can be cancelled without affecting the service.
        val session = Session(
            device.id,
            central.link(device.id),
            CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext.job)),
        )
        // Set before connecting, so disconnect during connect or discovery already cancels and
        // ends this session.
        current = session
        // On any failure past this point the session is ended before rethrowing.
        try {
            step(BleTransportContract.CONNECT_TIMEOUT, BleTransportContract.Operation.CONNECT) {
                try {
                    session.link.connect()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: BleError) {
                    throw error
                } catch (error: Exception) {
                    // Any other connect failure is reported as a generic connect failure.
                    throw BleError.OperationFailed(BleTransportContract.Failure.CONNECT_FAILED)
                }
            }
            step(BleTransportContract.DISCOVER_TIMEOUT, BleTransportContract.Operation.DISCOVER) {
                // The MTU is negotiated before services are discovered.
                CharacteristicsPreparer(session, this)()
            }
        } catch (error: Throwable) {
            endSession(session)
            throw error
        }
        // Checked after the try block, so this path ends the session explicitly before throwing.
        if (!session.characteristics.containsAll(BleTransportContract.REQUIRED_CHARACTERISTICS)) {
            endSession(session)
            throw BleError.CharacteristicMissing(BleTransportContract.CharacteristicName.COMPLETE)
        }
        return session
    }

    /**
     * The setup MTU request. A failed request falls back to the 23-byte default MTU
     * rather than failing setup.
     */
    internal suspend fun negotiateMtu(link: GattLink): Int = try {
        // Only GattStatusException falls back; any other failure propagates to the caller.
        link.requestMtu(BleTransportContract.REQUESTED_MTU)
    } catch (error: GattStatusException) {
        BleTransportContract.DEFAULT_ATT_MTU
    }

    private suspend fun waitUntilClosed(address: String) {
        // Removing the entry means only one connect waits on a given close.
        val closingJob = closing.remove(address) ?: return
        // The wait is bounded by CLOSING_WAIT; on timeout the connect proceeds anyway.
        withTimeoutOrNull(BleTransportContract.CLOSING_WAIT) { waitUntilClosed(closingJob) }
    }

    /** Ends a session once: cancels its job and closes its link on the closer scope. */
    private fun endSession(session: Session?) {
        // The ended flag makes repeated calls no-ops, so the many finally and catch paths can all
        // call this safely.
        if (session == null || session.ended) return
        session.ended = true
        session.job.cancel()
        session.statusHandler = null
        // A session that was already replaced as current does not clear its successor.
        if (current === session) current = null
        // Recorded by address so the next prepare for the same device can wait for this close.
        closing[session.address] = closer.launch { SessionEnder(session)(this) }
    }

    private fun collectStatus(session: Session) {
        // Runs in the session scope, so ending or cancelling the session stops collection.
        session.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            StatusCollectionTask(session)(this)
        }
    }

    private suspend fun <T> step(
        duration: Duration,
        operation: BleTransportContract.Operation,
        block: suspend () -> T,
    ): T {
        // Wrap the result so a block that itself returns null still counts as success
        // and only a timeout is an error (withTimeoutOrNull cannot tell them apart).
        return (withTimeoutOrNull(duration) { StepResultBlock(block)(this) } ?: throw BleError.TimedOut(operation)).value
    }

    private suspend fun read(session: Session, characteristic: UUID): ByteArray = step(
        BleTransportContract.READ_TIMEOUT,
        BleTransportContract.Operation.READ,
    ) { CharacteristicReader(session, characteristic)() }

    // failure maps a GATT status code to an exception, or null for none; by default writeFailure,
    // and manageExchange passes the owner-unlock mapping.
    private suspend fun write(
        session: Session,
        characteristic: UUID,
        value: ByteArray,
        failure: (Int) -> BleProtocolException? = BleTransportContract::writeFailure,
    ) = step(BleTransportContract.WRITE_TIMEOUT, BleTransportContract.Operation.WRITE) {
        session.writeAttempt(characteristic, value, failure)
    }

    private suspend fun subscribe(session: Session, characteristic: UUID) = step(
        BleTransportContract.SUBSCRIBE_TIMEOUT,
        BleTransportContract.Operation.SUBSCRIBE,
    ) { CharacteristicSubscriber(session, characteristic)() }

    // Holds one value, which may itself be null.
    internal class Box<T>(val value: T)

    /** One owned BLE connection with its link, subscription scope, and parsed state. */
    internal class Session(
        val address: String,
        val link: GattLink,
        val scope: CoroutineScope,
    ) {
        val job: Job get() = scope.coroutineContext.job
        /**
         * False as soon as the session is ended, even while the link's asynchronous close is still
         * pending.
         */
        val isUp: Boolean get() = !ended && link.isConnected
        var ended: Boolean = false
        var phoneStatus: DeviceStatus? = null
        var statusHandler: ((DeviceStatus) -> Unit)? = null
        /**
         * Stays at the default ATT MTU until preparation records a negotiated value.
         */
        var mtu: Int = BleTransportContract.DEFAULT_ATT_MTU
        /**
         * Empty until preparation fills it, so require throws for every characteristic before
         * that.
         */
        var characteristics: Set<UUID> = emptySet()

        /** Returns [characteristic] if the device exposes it, else throws [BleError.CharacteristicMissing]. */
        fun require(characteristic: UUID, name: BleTransportContract.CharacteristicName): UUID {
            if (characteristic !in characteristics) {
                throw BleError.CharacteristicMissing(name)
            }
            return characteristic
        }
    }

    companion object {
        /**
         * Spacing between adapter-state checks while the adapter is changing state.
         */
        private val ADAPTER_POLL: Duration = 200.milliseconds
    }
}
