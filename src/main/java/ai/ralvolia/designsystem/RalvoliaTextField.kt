/*
 * Wraps Material3's OutlinedTextField with the theme's colours and body text style, fixed to a
 * single line, and passes value, callbacks, enabled and trailing icon through unchanged.
 */
package ai.ralvolia.designsystem

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.VisualTransformation

/**
 * A labelled single-line field in the Ralvolia colours. error draws the outline and label in the
 * danger colour; the message itself is the caller's.
 */
@Composable
fun RalvoliaTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    error: Boolean = false,
    enabled: Boolean = true,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: (@Composable () -> Unit)? = null,
) {
    val colors = RalvoliaTheme.colors
    // Only the listed colours are overridden. Others, such as the disabled colours and the cursor
    // in error state, keep Material's defaults.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        label = { Text(label) },
        trailingIcon = trailingIcon,
        isError = error,
        visualTransformation = visualTransformation,
        singleLine = true,
        textStyle = RalvoliaTextStyles.body,
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = colors.accent,
            unfocusedBorderColor = colors.border,
            focusedLabelColor = colors.accent,
            unfocusedLabelColor = colors.contentSecondary,
            cursorColor = colors.accent,
            errorBorderColor = colors.danger,
            errorLabelColor = colors.danger,
        ),
    )
}
