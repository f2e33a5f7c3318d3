/*
 * Supplies app and device details for feedback reports from the package manager and Build
 * constants, and puts "unknown" where a value is absent.
 */
package ai.ralvolia.appcore.platform

import ai.ralvolia.appcore.FeedbackPlatform

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import android.os.UserManager

import androidx.core.content.pm.PackageInfoCompat

class AndroidFeedbackPlatform(context: Context) : FeedbackPlatform {
    private val appContext = context.applicationContext
    /**
     * A failed lookup leaves this null, which turns both version fields into "unknown".
     */
    private val packageInfo: PackageInfo? = runCatching {
        appContext.packageManager.getPackageInfo(appContext.packageName, 0)
    }.getOrNull()

    override val appVersion: String = packageInfo?.versionName ?: "unknown"
    override val build: String = packageInfo
        ?.let { PackageInfoCompat.getLongVersionCode(it).toString() }
        ?: "unknown"
    override val osVersion: String = "Android ${Build.VERSION.RELEASE} API ${Build.VERSION.SDK_INT}"
    /**
     * Blank parts are dropped, so a missing model yields only the manufacturer.
     */
    override val deviceModel: String = listOf(Build.MANUFACTURER, Build.MODEL)
        .filter { !it.isNullOrBlank() }
        .joinToString(" ")
        .ifEmpty { "unknown" }

    /**
     * Re-read on every access: false while the user is still locked, and true when UserManager is
     * unavailable.
     */
    override val isStorageAvailable: Boolean
        get() = appContext.getSystemService(UserManager::class.java)?.isUserUnlocked ?: true
}
