/*
 * Runs DailyReminderStore with the real WorkManager scheduler and preference storage on
 * WorkManager's test setup. Turning the morning check-in on enqueues one tagged work request. The
 * test driver then marks its delay as met, the worker posts a notification and the next day's
 * request is enqueued. Turning the reminder off must leave nothing enqueued.
 */
package ai.ralvolia.appcore.platform

import ai.ralvolia.appcore.DailyCheckIn
import ai.ralvolia.appcore.DailyReminderStore
import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.LocalTime

/** A daily reminder turned on is scheduled through WorkManager and its worker posts it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DailyReminderTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun anEnabledReminderIsPostedByItsWorkerAndTheNextDayIsQueued() = runBlocking {
        // Posting notifications needs this permission on newer Android versions, and without it
        // the worker could not post.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With SynchronousExecutor, work runs on the calling thread, so once setInitialDelayMet
        // returns, the worker has already finished.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // The store runs in the test's runBlocking scope, and close() at the end releases it.
        val store = DailyReminderStore(DailyReminderWorkScheduler(context), DailyReminderSharedPreferences.create(context), this)
        store.activate("user-1")
        val now = LocalTime.now()
        // The current hour and minute are used, but the real wait never happens because the test
        // driver marks the delay as met below.
        store.set(DailyCheckIn.Morning, enabled = true, hour = now.hour, minute = now.minute)

        val workManager = WorkManager.getInstance(context)
        // single fails the test unless exactly one tagged request is waiting.
        val queued = workManager.getWorkInfosByTag(DailyReminderWorker.TAG).get().single { it.state == WorkInfo.State.ENQUEUED }
        WorkManagerTestInitHelper.getTestDriver(context)!!.setInitialDelayMet(queued.id)

        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, notifications.size)
        // After the run, the original request has SUCCEEDED and a request with a different id is
        // enqueued, which is the next day's reminder.
        val infos = workManager.getWorkInfosByTag(DailyReminderWorker.TAG).get()
        assertTrue(infos.any { it.id == queued.id && it.state == WorkInfo.State.SUCCEEDED })
        assertTrue(infos.any { it.id != queued.id && it.state == WorkInfo.State.ENQUEUED })

        store.set(DailyCheckIn.Morning, enabled = false)
        // Disabling the reminder cancels that next request, so nothing tagged remains enqueued.
        assertTrue(workManager.getWorkInfosByTag(DailyReminderWorker.TAG).get().none { it.state == WorkInfo.State.ENQUEUED })
        store.close()
    }
}
