/*
 * Describes one device calendar a user can pick, with its account, display color, kind and
 * recommendation flag.
 */
package ai.ralvolia.feature.schedule

import ai.ralvolia.appcore.DeviceCalendarKind

data class DeviceCalendarChoice(
    val id: String,
    val title: String,
    val accountId: String,
    val account: String,
    val color: Int,
    val kind: DeviceCalendarKind,
    val isRecommended: Boolean,
) {
}
