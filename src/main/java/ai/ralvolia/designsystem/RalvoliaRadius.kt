/*
 * Corner radii in dp: three general steps and three named surfaces.
 */
package ai.ralvolia.designsystem

import androidx.compose.ui.unit.dp

object RalvoliaRadius {
    val sm = 10.dp
    val md = 16.dp
    val lg = 24.dp
    val talkDock = 22.dp
    val bottomBar = 33.dp
    val sheet = 30.dp
}
