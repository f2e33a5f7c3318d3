/*
 * Turns Bluetooth LE GATT requests into suspending calls. Each request puts a Pending record in
 * the shared pending field, starts the platform request and suspends until a callback on the main
 * looper completes that record through finish. finish matches a callback to the waiting request by
 * its Kind and, for per-characteristic requests, by UUID; any other callback is dropped.
 * Unsolicited value changes go through deliver into an unbounded channel that is exposed as
 * notifications. Call order matters: connect must succeed, and discoverCharacteristics must run,
 * before read, write or subscribe can resolve a characteristic.
 */
package ai.ralvolia.ble.android

import ai.ralvolia.ble.GattLink
import ai.ralvolia.ble.GattNotification
import ai.ralvolia.ble.GattStatusException
import ai.ralvolia.bleprotocol.BleError
import ai.ralvolia.bleprotocol.BleProtocol
import ai.ralvolia.bleprotocol.BleTransportContract
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Android implementation of [GattLink], backed by `android.bluetooth.BluetoothGatt`.
 *
 * GATT requests are issued on the main thread, and every request/response exchange is
 * serialised by a [Mutex]. [connect] retries a failed connection attempt up to
 * [CONNECT_ATTEMPTS] times.
 *
 * Closing an established link marks the device as closing in [releaseGate], so that a
 * later connection attempt for the same device waits until the previous link is down.
 */
internal class AndroidGattLink(
    private val context: Context,
    private val device: BluetoothDevice,
    private val releaseGate: LinkReleaseGate,
) : GattLink {

    /**
     * Volatile so that isConnected, which callers may read off the main thread, sees the writes
     * made by the callbacks, connect, operate and close on the main thread.
     */
    @Volatile
    private var connected = false
    override val isConnected: Boolean get() = connected

    /**
     * Whether a connection was established at least once on this instance; only then does
     * [close] wait for the link to go down.
     */
    private var established = false

    // Delivers the GATT callbacks on the main thread.
    private val main = Handler(Looper.getMainLooper())
    /**
     * Held from the start of a request until its callback arrives, so that at most one Pending
     * record exists at a time. close does not take this lock, so it can interrupt an exchange that
     * is still waiting.
     */
    private val operations = Mutex()

    /**
     * Set by close and never reset. connect checks it before and after waiting on the gate, and
     * the disconnect callback checks it to leave teardown to close.
     */
    private var closed = false
    /**
     * The GATT object this instance owns. Callbacks from any other object are ignored, and release
     * acts only on this one, so a stale object from a failed attempt cannot clear the current one.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * The single in-flight request. connect and operate install it and clear it in their finally
     * blocks, but only while it is still their own record.
     */
    private var pending: Pending<*>? = null
    /**
     * Holds one service's characteristics, replaced by each discoverCharacteristics call and
     * emptied by release.
     */
    private var characteristics: Map<UUID, BluetoothGattCharacteristic> = emptyMap()
    /**
     * With unlimited capacity, trySend in deliver is never refused for lack of space, so a
     * callback never blocks the main thread.
     */
    private val pushed = Channel<GattNotification>(Channel.UNLIMITED)

    /**
     * receiveAsFlow hands each notification to a single collector, so several collectors split the
     * stream rather than each seeing every value.
     */
    override val notifications: Flow<GattNotification> = pushed.receiveAsFlow()

    /**
     * Completes when the radio link is reported down. [close] waits on it, bounded by
     * [BleTransportContract.CLOSING_WAIT], before releasing the GATT object.
     */
    private var linkDown = CompletableDeferred<Unit>()

    /**
     * Every override runs on the main looper through the handler passed to connectGatt, so the
     * callbacks share state with connect, operate and close without locking.
     */
    private val callback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Skips late callbacks from a GATT object that was already released or replaced by a
            // later connection attempt.
            if (gatt !== this@AndroidGattLink.gatt) return
            if (Log.isLoggable("RalvoliaBle", Log.DEBUG)) {
                Log.d("RalvoliaBle", "[${device.address}] connection state=$newState status=$status")
            }
            when {
                // A STATE_CONNECTED report with a non-success status matches no branch and is
                // ignored.
                newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS -> {
                    connected = true
                    established = true
                    finish(Kind.Connect, null, BluetoothGatt.GATT_SUCCESS) { }
                }
                // Any disconnect, whatever its status, completes linkDown so that a waiting close
                // can proceed.
                newState == BluetoothProfile.STATE_DISCONNECTED -> {
                    connected = false
                    linkDown.complete(Unit)
                    val current = pending
                    if (current?.kind == Kind.Connect) {
                        // A failed connection attempt; connect() releases the GATT object
                        // and decides whether to retry.
                        current.result.completeExceptionally(ConnectFailed(status))
                    } else {
                        // An exchange in flight fails with Disconnected. A link lost while still
                        // open is torn down here, because no close call has done it.
                        current?.result?.completeExceptionally(BleError.Disconnected())
                        // Once close() has run, the disconnect it triggered must not touch
                        // the link again.
                        if (!closed) {
                            release(gatt)
                            pushed.close()
                        }
                    }
                }
            }
        }

        // The granted MTU becomes the result of requestMtu; finish drops it unless an Mtu request
        // is waiting.
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            if (Log.isLoggable("RalvoliaBle", Log.DEBUG)) {
                Log.d("RalvoliaBle", "[${device.address}] mtu=$mtu status=$status")
            }
            finish(Kind.Mtu, null, status) { mtu }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            finish(Kind.Discover, null, status) { }
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int,
        ) = finish(Kind.Read, characteristic.uuid, status) { value }

        // The value is copied out of the characteristic object. A null value becomes an empty
        // array.
        @Deprecated("Called on Android 12 and older")
        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) = finish(Kind.Read, characteristic.uuid, status) { characteristic.value?.copyOf() ?: ByteArray(0) }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) = finish(Kind.Write, characteristic.uuid, status) { }

        override fun onDescriptorWrite(
            gatt: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int,
        ) {
            // Only a write to the configuration descriptor completes a subscription, matched on
            // the UUID of the descriptor's characteristic.
            if (descriptor.uuid != CLIENT_CHARACTERISTIC_CONFIG) return
            finish(Kind.Subscribe, descriptor.characteristic.uuid, status) { }
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) = deliver(characteristic.uuid, value)

        // A null value delivers nothing; ?: Unit keeps the expression body's type Unit.
        @Deprecated("Called on Android 12 and older")
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
        ) = characteristic.value?.copyOf()?.let { deliver(characteristic.uuid, it) } ?: Unit
    }

    /**
     * Waits until any earlier link to the same address has finished closing, then calls
     * connectGatt up to CONNECT_ATTEMPTS times. For example, if attempts 1 and 2 report
     * ConnectFailed, each candidate is released followed by a 300 ms pause; if attempt 3 also
     * fails, CONNECT_FAILED is thrown. A null candidate fails at once without a retry.
     */
    override suspend fun connect() {
        operations.withLock {
            withContext(Dispatchers.Main.immediate) {
                if (closed) throw BleError.Disconnected()

                if (releaseGate.isClosing(device.address)) {
                    if (Log.isLoggable("RalvoliaBle", Log.DEBUG)) {
                        Log.d("RalvoliaBle", "[${device.address}] waiting for the previous radio link to end")
                    }
                    releaseGate.awaitReleased(device.address)
                }
                // Checked again because close can run while this coroutine is suspended in
                // awaitReleased.
                if (closed) throw BleError.Disconnected()

                var attempt = 1
                while (true) {
                    val current = Pending<Unit>(Kind.Connect, null)
                    pending = current
                    // Each attempt gets a fresh deferred, since a failed attempt's disconnect has
                    // already completed the previous one, and close needs it to wait for this
                    // link.
                    linkDown = CompletableDeferred()
                    if (Log.isLoggable("RalvoliaBle", Log.DEBUG)) {
                        Log.d("RalvoliaBle", "[${device.address}] connect attempt $attempt")
                    }
                    // Callbacks are posted to the main looper, which this coroutine occupies, so
                    // none can run before await suspends; that is why pending and gatt can be
                    // assigned after the call.
                    val candidate = device.connectGatt(
                        context, false, callback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, main)
                    if (candidate == null) {
                        pending = null
                        throw BleError.OperationFailed(BleTransportContract.Failure.CONNECT_FAILED)
                    }
                    gatt = candidate

                    try {
                        current.result.await()
                        return@withContext
                    } catch (failure: ConnectFailed) {
                        if (Log.isLoggable("RalvoliaBle", Log.DEBUG)) {
                            Log.d("RalvoliaBle", "[${device.address}] connect attempt $attempt failed, status=${failure.status}")
                        }
                        // release closes the candidate only if it is still owned; if close already
                        // released it, nothing more happens here.
                        release(candidate)
                        if (attempt >= CONNECT_ATTEMPTS) {
                            throw BleError.OperationFailed(BleTransportContract.Failure.CONNECT_FAILED)
                        }
                        attempt += 1
                        delay(CONNECT_RETRY_DELAY)
                    } catch (cancelled: CancellationException) {
                        // On cancellation the half-open attempt is disconnected and released
                        // before the exception is rethrown.
                        candidate.disconnect()
                        release(candidate)
                        throw cancelled
                    } finally {
                        if (pending === current) pending = null
                    }
                }
            }
        }
    }

    /**
     * Resolves with the MTU that onMtuChanged reports, which can differ from the requested mtu.
     */
    override suspend fun requestMtu(mtu: Int): Int =
        operate(Kind.Mtu) { it.requestMtu(mtu) }

    /**
     * On a successful discovery, replaces characteristics with the given service's characteristics
     * keyed by UUID, so a later call for another service drops the earlier map. If the service is
     * absent, ServiceMissing is thrown.
     */
    override suspend fun discoverCharacteristics(service: UUID): Set<UUID> {
        operate<Unit>(Kind.Discover) { it.discoverServices() }
        return withContext(Dispatchers.Main.immediate) {
            // operate has already released the lock, so the link may have been released between
            // the discovery callback and this block.
            val current = gatt ?: throw BleError.Disconnected()
            val found = current.getService(service) ?: run {
                if (Log.isLoggable("RalvoliaBle", Log.DEBUG)) {
                    Log.d("RalvoliaBle", "[${device.address}] service ${BleLog.short(service)} missing; " +
                        "has ${current.services.map { BleLog.short(it.uuid) }}")
                }
                throw BleError.ServiceMissing()
            }
            // If the service has two characteristics with the same UUID, associateBy keeps the
            // last one.
            characteristics = found.characteristics.associateBy { it.uuid }
            if (Log.isLoggable("RalvoliaBle", Log.DEBUG)) {
                Log.d("RalvoliaBle", "[${device.address}] characteristics ${characteristics.keys.map { BleLog.short(it) }}")
            }
            characteristics.keys
        }
    }

    override suspend fun read(characteristic: UUID): ByteArray =
        operate(Kind.Read, characteristic) { it.readCharacteristic(known(characteristic)) }

    override suspend fun write(characteristic: UUID, value: ByteArray) {
        operate<Unit>(Kind.Write, characteristic) { current ->
            if (Log.isLoggable("RalvoliaBle", Log.DEBUG)) {
                Log.d("RalvoliaBle", "[${device.address}] write ${BleLog.short(characteristic)} ${value.size} bytes")
            }
            val target = known(characteristic)
            // API 33 and later take the value as an argument and return a status code. Older
            // levels store the value on the characteristic object and return a Boolean. Both paths
            // give the Boolean that start must return.
            if (Build.VERSION.SDK_INT >= 33) {
                current.writeCharacteristic(
                    target, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS
            } else {
                target.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                target.value = value
                current.writeCharacteristic(target)
            }
        }
    }

    override suspend fun subscribe(characteristic: UUID) {
        operate<Unit>(Kind.Subscribe, characteristic) { current ->
            val target = known(characteristic)
            // When a characteristic supports both, notification is chosen over indication; the
            // matching enable value is what gets written into the descriptor.
            val flag = when {
                target.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 ->
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                target.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0 ->
                    BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                else -> throw BleError.OperationFailed(BleTransportContract.Failure.STATUS_SUBSCRIPTION_REFUSED)
            }
            val config = target.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG)
                ?: throw BleError.OperationFailed(BleTransportContract.Failure.STATUS_SUBSCRIPTION_REFUSED)
            // Enables local delivery to onCharacteristicChanged before the descriptor write asks
            // the remote side to send.
            if (!current.setCharacteristicNotification(target, true)) {
                throw BleError.OperationFailed(BleTransportContract.Failure.STATUS_SUBSCRIPTION_REFUSED)
            }
            if (Build.VERSION.SDK_INT >= 33) {
                current.writeDescriptor(config, flag) == BluetoothStatusCodes.SUCCESS
            } else {
                config.value = flag
                @Suppress("DEPRECATION")
                current.writeDescriptor(config)
            }
        }
    }

    /**
     * Runs NonCancellable so that teardown finishes even if the caller is cancelled. A repeated
     * call returns at once.
     */
    override suspend fun close(): Unit = withContext(NonCancellable + Dispatchers.Main.immediate) {
        if (closed) return@withContext
        closed = true
        connected = false
        if (Log.isLoggable("RalvoliaBle", Log.DEBUG)) {
            Log.d("RalvoliaBle", "[${device.address}] close (established=$established)")
        }

        // Fails the waiting exchange first; that exchange's own finally clears pending.
        pending?.result?.completeExceptionally(BleError.Disconnected())
        val current = gatt
        if (current != null) {
            // Mark the device as closing before disconnecting, so that a new connect()
            // waits until this link is down.
            val watchClosing = established && !linkDown.isCompleted
            if (watchClosing) releaseGate.closing(device.address)

            current.disconnect()
            // Wait, bounded, for the disconnect callback before releasing the GATT object.
            if (watchClosing) {
                // If no disconnect callback arrives within CLOSING_WAIT, the object is released
                // anyway.
                withTimeoutOrNull(BleTransportContract.CLOSING_WAIT) { linkDown.await() }
            }
            release(current)
        }
        pushed.close()
    }

    /** Executes one request/response exchange while holding [operations]. */
    private suspend fun <T> operate(
        kind: Kind,
        characteristic: UUID? = null,
        start: (BluetoothGatt) -> Boolean,
    ): T = operations.withLock {
        // Everything after the lock runs on the main thread, alongside the callbacks that complete
        // the request.
        withContext(Dispatchers.Main.immediate) {
            val current = gatt
            // Requires a successful connect with no disconnect since.
            if (current == null || !connected) throw BleError.Disconnected()
            val request = Pending<T>(kind, characteristic)
            pending = request
            try {
                // A false result means the stack did not accept the request and no callback will
                // follow, so the exchange fails immediately.
                if (!start(current)) {
                    throw BleError.OperationFailed(BleTransportContract.Failure.REQUEST_NOT_ACCEPTED)
                }
                request.result.await()
            } catch (cancelled: CancellationException) {
                // A cancelled request leaves a callback in flight, so responses can no longer
                // be matched to requests; the link is dropped instead.
                if (pending === request) {
                    // Marking the link disconnected makes later operations fail at once, before
                    // the disconnect callback arrives.
                    connected = false
                    current.disconnect()
                }
                throw cancelled
            } finally {
                if (pending === request) pending = null
            }
        }
    }

    /**
     * Resolves only characteristics from the last discovered service. Any other UUID, or any
     * lookup after release, fails before a request goes out.
     */
    private fun known(characteristic: UUID): BluetoothGattCharacteristic =
        characteristics[characteristic]
            ?: throw BleError.OperationFailed(BleTransportContract.Failure.REQUEST_NOT_ACCEPTED)

    /**
     * Releases the GATT object — but only if it is still the one this instance owns.
     */
    private fun release(owned: BluetoothGatt) {
        // Compares by identity, so a second call for the same object, or a call for an object
        // already replaced, does nothing.
        if (gatt !== owned) return
        gatt = null
        characteristics = emptyMap()
        owned.close()
    }

    /**
     * Ignores the callback if nothing is waiting, if the kinds differ, or if a per-characteristic
     * callback names another UUID. For example, a pending Write on UUID A ignores
     * onCharacteristicWrite for UUID B. Connect, Mtu and Discover pass null, so only the kind is
     * compared for them. value runs only on success.
     */
    private fun finish(kind: Kind, characteristic: UUID?, status: Int, value: () -> Any?) {
        val waiting = pending ?: return
        if (waiting.kind != kind || (characteristic != null && waiting.characteristic != characteristic)) return
        // The cast holds because each kind's callback supplies the type its caller awaits: Int for
        // Mtu, ByteArray for Read and Unit for the rest.
        @Suppress("UNCHECKED_CAST")
        val result = waiting.result as CompletableDeferred<Any?>
        if (status != BluetoothGatt.GATT_SUCCESS) {
            if (Log.isLoggable("RalvoliaBle", Log.DEBUG)) {
                Log.d("RalvoliaBle", "[${device.address}] $kind ${BleLog.short(characteristic)} " +
                    "failed, status=0x${status.toString(16)}")
            }
            // The raw stack status is carried in the exception; the debug log shows it in hex.
            result.completeExceptionally(GattStatusException(status))
            return
        }
        result.complete(value())
    }

    private fun deliver(characteristic: UUID, value: ByteArray) {
        if (Log.isLoggable("RalvoliaBle", Log.DEBUG)) {
            // The status characteristic's payload is decoded as text, but only for the debug log.
            val text = if (characteristic == BleProtocol.STATUS_UUID) " ${value.decodeToString()}" else ""
            Log.d("RalvoliaBle", "[${device.address}] notify ${BleLog.short(characteristic)} ${value.size} bytes$text")
        }
        // Runs whether or not a request is pending. After pushed is closed, trySend is refused and
        // the value is dropped without an error.
        pushed.trySend(GattNotification(characteristic, value))
    }

    /** A connection attempt that the stack reported as failed with [status]. */
    private class ConnectFailed(val status: Int) : Exception("connect failed with status $status")

    private enum class Kind { Connect, Mtu, Discover, Read, Write, Subscribe }

    /**
     * result is completed once, either by finish or with an exception by a disconnect or close.
     */
    private class Pending<T>(val kind: Kind, val characteristic: UUID?) {
        val result = CompletableDeferred<T>()
    }

    private companion object {
        /** Pause between two connection attempts. */
        val CONNECT_RETRY_DELAY = 300.toDuration(DurationUnit.MILLISECONDS)
        /**
         * Counts every attempt, including the first, so a value of 3 allows two retries.
         */
        const val CONNECT_ATTEMPTS = 3

        val CLIENT_CHARACTERISTIC_CONFIG: UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
