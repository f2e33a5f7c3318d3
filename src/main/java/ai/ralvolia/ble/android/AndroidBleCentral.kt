/*
 * Reports whether a scan can run, streams advertisements from a low-latency scan only while the
 * flow is collected, and builds GATT links for remote addresses. A receiver registered at
 * construction turns each ACL-disconnect broadcast into a release on the gate, and the same gate
 * goes to every link this central creates. Because the adapter is looked up on each use, a device
 * without Bluetooth shows up at call time as Unsupported or BluetoothUnavailable.
 */
package ai.ralvolia.ble.android

import ai.ralvolia.ble.BleAdapterState
import ai.ralvolia.ble.BleAdvertisement
import ai.ralvolia.ble.BleCentral
import ai.ralvolia.ble.GattLink
import ai.ralvolia.bleprotocol.BleError
import ai.ralvolia.bleprotocol.BleProtocol
import ai.ralvolia.bleprotocol.BleTransportContract
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * [BleCentral] on Android's [BluetoothAdapter]: adapter state, a [ScanCallback] scan as a flow of
 * advertisements, and [AndroidGattLink]s that share one [LinkReleaseGate]. The gate is released
 * when the system reports the device's radio link (ACL) down.
 */
class AndroidBleCentral(context: Context) : BleCentral {
    /**
     * The application context keeps the receiver and the links from holding an activity.
     */
    private val context = context.applicationContext
    private val releaseGate = LinkReleaseGate()
    /**
     * Recomputed on every access rather than cached.
     */
    private val adapter: BluetoothAdapter?
        get() = context.getSystemService(BluetoothManager::class.java)?.adapter

    init {
        // Registered once for the life of this central; system broadcasts still reach a
        // non-exported receiver.
        ContextCompat.registerReceiver(
            this.context,
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // A broadcast without a device extra is ignored.
                    IntentCompat.getParcelableExtra(intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                        ?.let { releaseGate.released(it.address) }
                }
            },
            IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    override fun adapterState(): BleAdapterState {
        // Checked in order: adapter, permissions, power, then the location switch. Example:
        // permissions granted and Bluetooth on, but location off on Android 11, gives LocationOff.
        val adapter = adapter ?: return BleAdapterState.Unsupported
        if (!BlePermissions.granted(context)) return BleAdapterState.Unauthorized
        return when (adapter.state) {
            BluetoothAdapter.STATE_ON ->
                if (BlePermissions.locationSwitchAllowsScan(context)) BleAdapterState.PoweredOn
                else BleAdapterState.LocationOff
            // Both transition states map to Changing; STATE_OFF and anything else map to
            // PoweredOff.
            BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_TURNING_OFF -> BleAdapterState.Changing
            else -> BleAdapterState.PoweredOff
        }
    }

    /** The manufacturer payload is the company 0xFFFF data without its company-ID bytes. */
    @SuppressLint("MissingPermission")
    override fun advertisements(): Flow<BleAdvertisement> = callbackFlow {
        // Thrown inside the flow builder, so the collector receives it as the flow's failure.
        val scanner = adapter?.bluetoothLeScanner ?: throw BleError.BluetoothUnavailable()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // trySend does not suspend the scan callback; if the flow's buffer is full, the
                // result is dropped.
                trySend(
                    BleAdvertisement(
                        address = result.device.address,
                        localName = result.scanRecord?.deviceName,
                        manufacturerPayload = result.scanRecord
                            ?.getManufacturerSpecificData(BleProtocol.MANUFACTURER_COMPANY_ID),
                        rssi = result.rssi,
                    ),
                )
            }

            override fun onScanFailed(errorCode: Int) {
                // Closing with an error ends collection with that error, and awaitClose below then
                // stops the scan.
                close(BleError.OperationFailed(BleTransportContract.Failure.SCAN_FAILED))
            }
        }
        // A null filter list reports every nearby advertiser; any filtering is left to the
        // collector.
        scanner.startScan(
            null,
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
            callback,
        )
        // Suspends until the collector cancels or the flow closes, and stops the scan with the
        // same callback it was started with.
        awaitClose { scanner.stopScan(callback) }
    }

    override fun link(address: String): GattLink {
        val adapter = adapter ?: throw BleError.BluetoothUnavailable()
        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        return AndroidGattLink(context, adapter.getRemoteDevice(address), releaseGate)
    }
}
