/*
 * Tests the statistics page, reached through the shell's Statistics button in the top bar. The
 * first test writes an ended focus session straight into the account held by app.backend, under a
 * lock on that object, then expects the page to show its 21 elapsed minutes. The second test turns
 * the morning reminder on and sets it to the current hour through the time picker. It then waits
 * for dailyReminderStore to hold that hour and for exactly one enqueued DailyReminderWorker job,
 * marks that job's delay as met and expects a posted notification. The test WorkManager is
 * initialized before the page is opened, so the scheduled work lands on it.
 */
package ai.ralvolia.feature.statistics

import ai.ralvolia.SignedInShell
import ai.ralvolia.appcore.DailyCheckIn
import ai.ralvolia.appcore.platform.DailyReminderWorker
import ai.ralvolia.stubs.backend.FocusSession
import ai.ralvolia.stubs.backend.now
import ai.ralvolia.stubs.keystore.AndroidKeyStoreProvider
import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.LocalTime

/** The statistics page, opened from the top bar: today's focus minutes from the backend stand-in, and the daily reminders. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StatisticsTest {
    private val app = SignedInShell()
    @get:Rule val rules = app.rules

    @Test
    fun showsTodaysFocusMinutes() {
        app.signIn()
        // The account is changed while holding the app.backend monitor, the same lock the other
        // tests in this module take when they read it.
        synchronized(app.backend) {
            val account = app.account()
            // A 30-minute session ended after 21 minutes.
            account.focusHistory += FocusSession(app.backend.newId("fcs"), 30 * 60, now()).apply {
                state = "ended"
                runningSince = null
                elapsedBeforeRun = 21 * 60L
                endedAt = now()
            }
        }
        app.clickDescription("Statistics")
        app.awaitText(app.string(R.string.statistics_focus_focus))
        // onAllNodesWithText matches whole text by default, so only a node whose text is exactly
        // 21 counts.
        app.await { app.rule.onAllNodesWithText("21").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aMorningReminderTurnedOnAndSetToThisHourIsPosted() {
        app.signIn()
        val context = app.rule.activity.application
        // The notification permission is granted before any reminder is scheduled, so the post at
        // the end is allowed.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // WorkManager's test instance runs the queued work when the test says its delay is met.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        app.clickDescription("Statistics")
        app.described(app.string(R.string.statistics_morning_title)).performScrollTo().performClick()
        // The row's time expands it; the expanded time opens the picker, set to this hour (a reminder
        // is posted up to three hours after its time).
        app.rule.onAllNodesWithText("9:00", substring = true)[0].performScrollTo().performClick()
        // Once the row is expanded, a second node containing 9:00 appears. That is the picker
        // opener clicked next at index 1.
        app.await { app.rule.onAllNodesWithText("9:00", substring = true).fetchSemanticsNodes().size > 1 }
        app.rule.onAllNodesWithText("9:00", substring = true)[1].performScrollTo().performClick()
        val hour = LocalTime.now().hour
        // Converts the 24-hour hour to the clock face's 12-hour label: (hour + 11) % 12 + 1 maps 0
        // to 12, 9 to 9, 12 to 12 and 13 to 1.
        app.rule.onNode(hasContentDescription("${(hour + 11) % 12 + 1} o'clock")).performClick()
        // AM or PM is chosen from the same hour, so 13 becomes 1 PM and 0 becomes 12 AM.
        app.rule.onNodeWithText(if (hour < 12) "AM" else "PM").performClick()
        app.rule.onNodeWithText("OK").performClick()
        // The chosen hour has to reach dailyReminderStore before the scheduled work is inspected.
        app.await { app.environment.dailyReminderStore.preferences.value[DailyCheckIn.Morning]?.hour == hour }

        val workManager = WorkManager.getInstance(context)
        // Only ENQUEUED jobs under the worker's tag are counted, so finished or cancelled reminder
        // work does not affect the count.
        fun queued() = workManager.getWorkInfosByTag(DailyReminderWorker.TAG).get().filter { it.state == WorkInfo.State.ENQUEUED }
        app.await { queued().size == 1 }
        // Tells the WorkManager test driver that the single queued job's initial delay has passed,
        // so the synchronous executor runs the worker right away.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setInitialDelayMet(queued().single().id)
        app.await { shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.isNotEmpty() }
    }

    companion object {
        @BeforeClass @JvmStatic fun keystore() = AndroidKeyStoreProvider.install()
    }
}
