package ai.ralvolia.feature.recordings.list

import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.feature.recordings.R
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun SheetTopBar(
    title: String,
    leading: Pair<String, () -> Unit>? = null,
    trailing: Pair<String, () -> Unit>? = null,
) {
    // Each child places itself with align, so the title stays centred on the full bar width
    // whether or not either action is present.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .padding(horizontal = RalvoliaSpacing.sm),
        contentAlignment = Alignment.TopStart,
    ) {
        // Marked as a heading so screen readers announce it as the sheet title.
        Text(
            text = title,
            modifier = Modifier
                .align(Alignment.Center)
                .semantics { heading() },
            color = RalvoliaTheme.colors.contentPrimary,
            style = RalvoliaTextStyles.cardTitle,
        )
        leading?.let {
            SheetBarAction(
                text = it.first,
                onClick = it.second,
                modifier = Modifier.align(Alignment.CenterStart),
            )
        }
        // The trailing action is semi-bold, which sets it apart from the leading one.
        trailing?.let {
            SheetBarAction(
                text = it.first,
                onClick = it.second,
                modifier = Modifier.align(Alignment.CenterEnd),
                bold = true,
            )
        }
    }
}

@Composable
private fun SheetBarAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    bold: Boolean = false,
) {
    // Modifier order matters: the minimum height and clickable come before the padding, so the
    // padding lies inside the tap area and the whole padded text responds.
    Text(
        text = text,
        modifier = modifier
            .heightIn(min = RalvoliaLayout.minimumTouchTarget)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = RalvoliaSpacing.sm, vertical = 14.dp),
        color = RalvoliaTheme.colors.accent,
        style = RalvoliaTextStyles.body.copy(
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
        ),
    )
}

@Composable
private fun MessageAlert(title: String, message: String, onDismiss: () -> Unit) {
    // Tapping outside, pressing back and tapping OK all call onDismiss, so the dialog has a single
    // outcome.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.action_ok))
            }
        },
        title = { Text(title) },
        text = { Text(message) },
    )
}
