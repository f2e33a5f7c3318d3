package ai.ralvolia

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.database.KeyValueStore
import android.app.Application
import kotlinx.coroutines.launch

class RalvoliaApplication : Application() {

    /**
     * The whole app's wiring, created once per process. [MainActivity] pulls
     * its dependencies from here.
     */
    val environment: AppEnvironment by lazy { AppEnvironment.live(this) }

    /**
     * Reading environment here forces its lazy construction on the main thread during process
     * start.
     */
    override fun onCreate() {
        super.onCreate()
        // Apply the stored appearance and language now and whenever they change.
        environment.scope.launch {
            // Each collect runs in its own launch because collect suspends until the flow ends, so
            // collecting both in one coroutine would block the second.
            environment.settings.appearance.collect { AppSettings.applyAppearance(it) }
        }
        environment.scope.launch {
            environment.settings.language.collect { AppSettings.applyLanguage(it) }
        }
        // Forget any saved service URL, then bring up the session.
        // Order matters: clear first, then bootstrap.
        environment.scope.launch {
            environment.keyValue.set(KeyValueStore.Key.SERVICE_BASE_URL, null)
            environment.bootstrap()
        }
    }
}
