package ai.ralvolia.feature.todo

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.time.Duration.Companion.milliseconds

@Composable
fun TodoTabRoute(
    environment: AppEnvironment,
    onStartFocus: (String) -> Unit,
    modifier: Modifier = Modifier,
    usesGlobalShell: Boolean = true,
) {
    val user = environment.auth.user.collectAsStateWithLifecycle().value
    val userId = user?.id
    if (userId == null) {
        // Without a signed-in user there is nothing to show.
        return
    }

    val loadedOwner by environment.memoStore.activeUserId.collectAsStateWithLifecycle()
    // The loading box and the screen share this modifier, so both get the same backdrop. Only
    // horizontal safe-drawing insets are padded; this route applies no vertical insets.
    val backgroundModifier = modifier
        .fillMaxSize()
        .background(RalvoliaTheme.colors.background)
        .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))

    // Until the memo store has loaded this user's data, show a loading indicator
    // instead of the todo screen.
    key(userId) {
        // The store's active user can lag behind the signed-in user after an account switch.
        // Comparing the two ids keeps data loaded for another user off screen. key(userId) drops
        // all remembered state whenever the id changes.
        if (loadedOwner != userId) {
            Box(
                modifier = backgroundModifier,
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = RalvoliaTheme.colors.contentSecondary)
            }
        } else {
            TodoTabScreen(
                environment = environment,
                userId = userId,
                onStartFocus = onStartFocus,
                usesGlobalShell = usesGlobalShell,
                modifier = backgroundModifier,
            )
        }
    }
}

private const val VOICE_DIRECTORY = "todo-voice"

/**
 * 4500 ms, i.e. 4.5 seconds.
 */
internal val UndoWindow = 4500.milliseconds

private val FocusBusyStates = setOf("running", "paused")
