/*
 * Maps icon roles to drawable resource IDs and draws any of them through one composable. Callers
 * pick an ID from the object and pass it to RalvoliaIcon, which loads it as a painter, sizes it
 * and tints it.
 */
package ai.ralvolia.designsystem

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Holds only resource IDs, grouped by name prefix: navigation, actions, categories, priorities,
 * completion state and utilities.
 */
object RalvoliaIcons {
    val navFiles = R.drawable.ic_nav_files
    val navTodo = R.drawable.ic_nav_todo
    val navFocus = R.drawable.ic_nav_focus
    val navCalendar = R.drawable.ic_nav_calendar
    val navSpark = R.drawable.ic_nav_spark
    val navDevice = R.drawable.ic_nav_device
    val navStats = R.drawable.ic_nav_stats
    val navMe = R.drawable.ic_nav_me
    val talkMicrophone = R.drawable.ic_talk_microphone
    val recordFab = R.drawable.ic_record_fab
    val actionAdd = R.drawable.ic_action_add
    val actionArrowUp = R.drawable.ic_action_arrow_up
    val actionCheck = R.drawable.ic_action_check
    val actionChevronDown = R.drawable.ic_action_chevron_down
    val actionChevronLeft = R.drawable.ic_action_chevron_left
    val actionChevronRight = R.drawable.ic_action_chevron_right
    val actionClock = R.drawable.ic_action_clock
    val actionClose = R.drawable.ic_action_close
    val actionDuration = R.drawable.ic_action_duration
    val actionFilter = R.drawable.ic_action_filter
    val actionGroup = R.drawable.ic_action_group
    val actionPause = R.drawable.ic_action_pause
    val actionPlay = R.drawable.ic_action_play
    val actionWaveform = R.drawable.ic_action_waveform

    val categoryDesign = R.drawable.ic_category_design
    val categoryHome = R.drawable.ic_category_home
    val categoryIdea = R.drawable.ic_category_idea
    val categoryLearning = R.drawable.ic_category_learning
    val categoryPersonal = R.drawable.ic_category_personal
    val categoryWellbeing = R.drawable.ic_category_wellbeing
    val categoryWork = R.drawable.ic_category_work

    val priorityHigh = R.drawable.ic_priority_high
    val priorityMedium = R.drawable.ic_priority_medium
    val priorityLow = R.drawable.ic_priority_low
    val priorityUnset = R.drawable.ic_priority_unset

    val stateComplete = R.drawable.ic_state_complete
    val stateIncomplete = R.drawable.ic_state_incomplete

    val utilitySearch = R.drawable.ic_utility_search
    val utilitySettings = R.drawable.ic_utility_settings
    val utilityTag = R.drawable.ic_utility_tag
}

/**
 * Draws a drawable as a square icon with no content description, so accessibility services treat
 * it as decorative and any label must come from the surrounding element.
 */
@Composable
fun RalvoliaIcon(
    @DrawableRes icon: Int,
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
    tint: Color = LocalContentColor.current,
) {
    // The size is appended after the caller's modifier, so a size already set in that modifier
    // takes precedence over the size parameter; the tint defaults to the content color in effect
    // where the icon is called.
    Icon(
        painter = painterResource(icon),
        contentDescription = null,
        modifier = modifier.size(size),
        tint = tint,
    )
}
