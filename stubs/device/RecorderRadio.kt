// Stands in for the Bluetooth radio between the phone and the recorder under Robolectric: puts a
// RecorderDevice on the air (its advertisement in BluetoothLeScanner's results) and answers the
// app's BluetoothGatt calls from it, with the callbacks on the main looper as Android delivers
// them. The app's own AndroidBleCentral and AndroidGattLink run unchanged on top.
// Use: @Config(shadows = [RecorderGattShadow::class]), grant BLUETOOTH_SCAN and BLUETOOTH_CONNECT,
// then RecorderRadio.install(device).
package ai.ralvolia.stubs.device

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner

object RecorderRadio {
    internal val devices = HashMap<String, RecorderDevice>()

    /** Turns the phone's adapter on and makes [device] advertise and accept connections. */
    fun install(device: RecorderDevice, rssi: Int = -48) {
        devices[device.address] = device
        val adapter = BluetoothAdapter.getDefaultAdapter()
        Shadow.extract<ShadowBluetoothAdapter>(adapter).setState(BluetoothAdapter.STATE_ON)
        val remote = adapter.getRemoteDevice(device.address)
        Shadow.extract<ShadowBluetoothDevice>(remote).setGattConnectionInterceptor { gatt ->
            Shadow.extract<RecorderGattShadow>(gatt).connecting()
        }
        Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner).addScanResult(
            ScanResult(remote, ScanRecord.parseFromBytes(advertisement(device)), rssi, SystemClock.elapsedRealtimeNanos()),
        )
    }

    /** Flags, complete local name, the FE59 service and manufacturer data 0xFFFF with mode 1 (set-up). */
    private fun advertisement(device: RecorderDevice): ByteArray {
        val name = device.name.encodeToByteArray()
        return byteArrayOf(2, 0x01, 0x06) +
            byteArrayOf((name.size + 1).toByte(), 0x09) + name +
            byteArrayOf(3, 0x03, 0x59, 0xFE.toByte()) +
            byteArrayOf(5, 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0x01, 0x01)
    }

    internal fun service(): BluetoothGattService =
        BluetoothGattService(RecorderDevice.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            val read = BluetoothGattCharacteristic.PROPERTY_READ
            val write = BluetoothGattCharacteristic.PROPERTY_WRITE
            listOf(
                RecorderDevice.SCAN to read,
                RecorderDevice.SSID to write,
                RecorderDevice.PASSWORD to write,
                RecorderDevice.TOKEN to write,
                RecorderDevice.SCAN_SESSION to (read or write),
                RecorderDevice.MANAGE to write,
                RecorderDevice.MANAGE_RESULT to read,
            ).forEach { (uuid, properties) -> addCharacteristic(BluetoothGattCharacteristic(uuid, properties, 0)) }
            addCharacteristic(
                BluetoothGattCharacteristic(RecorderDevice.STATUS, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
                    addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
                },
            )
        }

    internal val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
}

/** The phone's BluetoothGatt talking to a RecorderDevice over the air. */
@Implements(BluetoothGatt::class)
class RecorderGattShadow : ShadowBluetoothGatt(), RecorderDevice.Link {
    @RealObject
    private lateinit var gatt: BluetoothGatt
    private val main = Handler(Looper.getMainLooper())
    private var device: RecorderDevice? = null
    override var subscribed = false
        private set

    internal fun connecting() {
        val found = RecorderRadio.devices[gatt.device.address]
        if (found == null) {
            main.post { gattCallback.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED) }
            return
        }
        device = found
        found.links += this
        addDiscoverableService(RecorderRadio.service())
        main.post { gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED) }
    }

    /**
     * With no device connected this still posts onMtuChanged while returning false, whereas
     * BluetoothGatt gives no callback for a request it refused.
     */
    @Implementation
    override fun requestMtu(mtu: Int): Boolean {
        main.post { gattCallback.onMtuChanged(gatt, minOf(mtu, MAX_MTU), BluetoothGatt.GATT_SUCCESS) }
        return device != null
    }

    /**
     * Unlike BluetoothGatt, which returns false for a characteristic without PROPERTY_READ or
     * while another request is still pending, this stub reads any characteristic at any time and
     * always reports GATT_SUCCESS.
     */
    @Implementation
    override fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        val device = device ?: return false
        val value = device.read(characteristic.uuid)
        main.post { gattCallback.onCharacteristicRead(gatt, characteristic, value, BluetoothGatt.GATT_SUCCESS) }
        return true
    }

    /**
     * The writeType argument is ignored, and neither PROPERTY_WRITE nor a pending request is
     * checked, where BluetoothGatt returns an error code for either; the device's ATT status comes
     * back in onCharacteristicWrite.
     */
    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        val device = device ?: return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED
        val status = device.write(characteristic.uuid, value.copyOf())
        main.post { gattCallback.onCharacteristicWrite(gatt, characteristic, status) }
        return BluetoothStatusCodes.SUCCESS
    }

    @Implementation
    override fun setCharacteristicNotification(characteristic: BluetoothGattCharacteristic, enable: Boolean): Boolean =
        device != null

    @Implementation
    override fun writeDescriptor(descriptor: BluetoothGattDescriptor, value: ByteArray): Int {
        val device = device ?: return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED
        main.post {
            gattCallback.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS)
            if (descriptor.uuid == RecorderRadio.CCCD && descriptor.characteristic.uuid == RecorderDevice.STATUS) {
                subscribed = value.any { it.toInt() != 0 }
                if (subscribed) device.subscribed()
            }
        }
        return BluetoothStatusCodes.SUCCESS
    }

    override fun notifyStatus(value: ByteArray) {
        val status = gatt.getService(RecorderDevice.SERVICE)?.getCharacteristic(RecorderDevice.STATUS) ?: return
        main.post { if (device != null) gattCallback.onCharacteristicChanged(gatt, status, value) }
    }

    override fun drop() = linkDown(GATT_CONNECTION_TIMEOUT)

    @Implementation
    override fun disconnect() = linkDown(BluetoothGatt.GATT_SUCCESS)

    @Implementation
    override fun close() {
        super.close()
        device?.links?.remove(this)
        device = null
    }

    private fun linkDown(status: Int) {
        val device = device ?: return
        device.links -= this
        this.device = null
        subscribed = false
        main.post {
            gattCallback.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED)
            RuntimeEnvironment.getApplication().sendBroadcast(
                Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.device),
            )
        }
    }

    private companion object {
        const val MAX_MTU = 247
        const val GATT_ERROR = 133
        const val GATT_CONNECTION_TIMEOUT = 8
    }
}
