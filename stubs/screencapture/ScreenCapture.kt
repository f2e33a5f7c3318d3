// Stands in for Android 14's screenshot detection: when the user takes a screenshot, the system
// tells every activity that registered an Activity.ScreenCaptureCallback. Under Robolectric no
// system server does that, so taken(activity) calls the observer the activity registered, as the
// system would.
package ai.ralvolia.stubs.screencapture

import android.app.Activity
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

object ScreenCapture {
    fun taken(activity: Activity) {
        val handler = ReflectionHelpers.getField<Any?>(activity, "mScreenCaptureCallbackHandler")
            ?: error("no screen capture callback registered")
        ReflectionHelpers.callInstanceMethod<Unit>(ReflectionHelpers.getField<Any>(handler, "mObserver"), "onScreenCaptured")
        ShadowLooper.idleMainLooper()
    }
}
