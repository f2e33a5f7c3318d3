/*
 * Fixed dp heights for controls, from 36 for device status to 60 for prominent.
 */
package ai.ralvolia.designsystem

import androidx.compose.ui.unit.dp

object RalvoliaControlHeight {
    val deviceStatus = 36.dp
    val compact = 40.dp
    val regular = 48.dp
    val authentication = 56.dp
    val prominent = 60.dp
}
