package ai.ralvolia.shell

import ai.ralvolia.R
import ai.ralvolia.designsystem.RalvoliaIcons
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * The shell's tabs, in tab-bar order, each with its header title and tab icon.
 */
enum class MainTab(@StringRes val title: Int, @DrawableRes val icon: Int) {
    Recordings(R.string.tab_recordings, RalvoliaIcons.navFiles),
    Todo(R.string.tab_todo, RalvoliaIcons.navTodo),
    Focus(R.string.tab_focus, RalvoliaIcons.navFocus),
    Schedule(R.string.tab_schedule, RalvoliaIcons.navCalendar),
    Spark(R.string.tab_spark, RalvoliaIcons.navSpark),
}
