/*
 * Single-line text input drawn with the theme's colors, text style and accent cursor, showing a
 * placeholder while empty. The caller owns the text: the field displays value and reports edits
 * through onValueChange, so typed text appears only once the caller passes the new value back.
 */
package ai.ralvolia.designsystem

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.VisualTransformation

@Composable
fun QuietTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    val colors = RalvoliaTheme.colors
    // The caller's modifiers apply first, then the field fills the available width and is at least
    // the regular control height tall.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth().heightIn(min = RalvoliaControlHeight.regular),
        enabled = enabled,
        singleLine = true,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        visualTransformation = visualTransformation,
        textStyle = RalvoliaTextStyles.body.copy(color = colors.contentPrimary),
        cursorBrush = SolidColor(colors.accent),
        decorationBox = { innerText ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The placeholder shows only while the text is empty, so it disappears on the
                // first typed character; its secondary color sets it apart from entered text.
                if (value.isEmpty()) {
                    Text(
                        text = placeholder,
                        style = RalvoliaTextStyles.body,
                        color = colors.contentSecondary,
                    )
                }
                // Drawn after the placeholder, so the input and cursor sit on top of it in the
                // same Box.
                innerText()
            }
        },
    )
}
