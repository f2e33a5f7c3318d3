package ai.ralvolia.feature.recordings.list

import ai.ralvolia.designsystem.RalvoliaControlHeight
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.minimumTouchTarget
import ai.ralvolia.feature.recordings.R
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Tappable pill showing whether the device is online: a coloured dot, a status label and an arrow.
@Composable
private fun DeviceStatusLink(
    isDeviceOnline: Boolean,
    onClick: () -> Unit,
) {
    val colors = RalvoliaTheme.colors
    // This is the spoken status, separate from the visible label; the merged semantics below
    // announce it in place of the pill's children.
    val status =
        stringResource(
            if (isDeviceOnline) {
                R.string.recordings_list_device_accessibility_online
            } else {
                R.string.recordings_list_device_accessibility_offline
            },
        )

    // The outer box carries the minimum touch target and centres the pill, so the pill can keep
    // its own shorter height without shrinking the tappable area.
    Box(
        modifier = Modifier.minimumTouchTarget(),
        contentAlignment = Alignment.Center,
    ) {
        // Clip comes before background and clickable, so the fill and the press ripple both follow
        // the circle; padding comes after clickable, so taps on the padding also count.
        Row(
            modifier =
                Modifier
                    .height(RalvoliaControlHeight.deviceStatus)
                    .clip(CircleShape)
                    .background(colors.surfaceStrong)
                    .clickable(
                        role = Role.Button,
                        onClickLabel = stringResource(R.string.recordings_list_device_settings),
                        onClick = onClick,
                    ).semantics(mergeDescendants = true) { contentDescription = status }
                    .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier =
                    Modifier
                        .size(RalvoliaSpacing.sm)
                        .clip(CircleShape)
                        .background(if (isDeviceOnline) colors.success else colors.warning),
            )
            // One line only, because the pill's height is fixed.
            Text(
                text =
                    stringResource(
                        if (isDeviceOnline) {
                            R.string.recordings_list_device_online
                        } else {
                            R.string.recordings_list_device_offline
                        },
                    ),
                color = colors.contentPrimary,
                maxLines = 1,
                style = RalvoliaTextStyles.deviceStatus,
            )
            // Decorative only; the merged description and click label already describe the action.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = colors.contentPrimary,
            )
        }
    }
}
