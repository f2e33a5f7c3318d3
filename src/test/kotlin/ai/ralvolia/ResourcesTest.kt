/*
 * Checks resource ids under Robolectric: a pinned id reads back its string, a feature's
 * aapt-generated R resolves by entry name, and each field of the listed R classes resolves to the
 * resource type named by its nested class.
 */
package ai.ralvolia

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The hand-written R.java ids and the R that aapt generates for a feature package. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun readsAStringThroughItsPinnedId() {
        // Pins the exact numeric id, so any shift in resource numbering fails here.
        assertEquals(0x7f0f001f, R.string.app_name)
        assertEquals("Ralvolia", context.getString(R.string.app_name))
    }

    @Test
    fun aFeatureWithoutRJavaGetsItsRFromAapt() {
        val id = ai.ralvolia.feature.todo.R.string.todo_add
        assertEquals("todo_add", context.resources.getResourceEntryName(id))
        assertEquals("Add", context.getString(id))
    }

    @Test
    fun everyHandWrittenIdResolvesToAResourceOfItsType() {
        val packages = listOf("", ".appcore", ".audio", ".ble", ".database", ".designsystem", ".feature.auth",
            ".feature.devices", ".feature.feedback", ".feature.focus", ".feature.profile")
        var checked = 0
        for (suffix in packages) {
            val r = Class.forName("ai.ralvolia$suffix.R")
            for (type in r.declaredClasses) {
                for (field in type.declaredFields) {
                    // R fields are static ints, so getInt(null) reads them without an instance;
                    // the assertion message names the failing field.
                    val id = field.getInt(null)
                    assertEquals("${r.name}.${type.simpleName}.${field.name}", type.simpleName, context.resources.getResourceTypeName(id))
                    checked++
                }
            }
        }
        // The lower bound fails the test if the loops check fewer fields than expected.
        assertTrue(checked >= 736)
    }
}
