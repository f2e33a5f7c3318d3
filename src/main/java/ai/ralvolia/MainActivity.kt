package ai.ralvolia

import ai.ralvolia.appcore.AppEnvironment
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

// AppCompatActivity (not ComponentActivity) so the per-app night mode / locale
// applied in [RalvoliaApplication] reach this activity. Compose still works via
// the androidx.activity-compose setContent extension.
class MainActivity : AppCompatActivity() {

    /** The shared [AppEnvironment] owned by [RalvoliaApplication]. */
    private val environment: AppEnvironment
        get() = (application as RalvoliaApplication).environment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the first composed frame is already laid out behind the
        // system bars.
        enableEdgeToEdge()
        // Apply the current language before the first frame is composed.
        AppSettings.applyLanguage(environment.settings.language.value)
        setContent { RalvoliaApp(environment) }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one after onCreate and each return from the
        // background.
        environment.onForeground()
    }
}
