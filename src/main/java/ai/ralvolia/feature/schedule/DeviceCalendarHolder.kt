/*
 * Supplies composables with the DeviceCalendarStore owned by a DeviceCalendarViewModel, scoped to
 * the hosting activity when findActivity reaches one and otherwise to the composition's nearest
 * ViewModelStoreOwner. The view model is keyed by its class name and built with the application
 * context.
 */
package ai.ralvolia.feature.schedule

import ai.ralvolia.appcore.AppEnvironment

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

@Composable
fun rememberDeviceCalendarStore(environment: AppEnvironment): DeviceCalendarStore {
    val localContext = LocalContext.current
    // Prefer the hosting activity so the store is shared across screens.
    val viewModelStoreOwner = remember(localContext) {
        localContext.findActivity() as? ViewModelStoreOwner
    } ?: LocalViewModelStoreOwner.current ?: error("No ViewModelStoreOwner")
    val context = localContext.applicationContext
    return viewModel<DeviceCalendarViewModel>(
        key = DeviceCalendarViewModel::class.java.name,
        viewModelStoreOwner = viewModelStoreOwner,
        factory = viewModelFactory {
            initializer { DeviceCalendarViewModel(context, environment) }
        },
    ).store
}

fun Context.findActivity(): Activity? {
    var cursor = this
    // Follows baseContext links until it reaches an Activity or a context that is not a wrapper.
    while (cursor is ContextWrapper) {
        if (cursor is Activity) return cursor
        cursor = cursor.baseContext
    }
    return null
}
