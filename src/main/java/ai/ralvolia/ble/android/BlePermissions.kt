package ai.ralvolia.ble.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

/**
 * The runtime permissions a BLE scan and connection need. Before Android 12 a scan needs fine
 * location, and the location switch must be on; from Android 12 the nearby-devices permissions.
 */
object BlePermissions {
    val scanNeedsLocation: Boolean get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.S

    fun required(): Array<String> =
        if (scanNeedsLocation) arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        else arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    fun granted(context: Context): Boolean = required().all { permission ->
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    fun locationSwitchAllowsScan(context: Context): Boolean =
        !scanNeedsLocation ||
            context.getSystemService(LocationManager::class.java)?.let(LocationManagerCompat::isLocationEnabled) == true
}
