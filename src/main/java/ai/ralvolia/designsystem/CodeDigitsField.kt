/*
 * Renders a six-slot code entry: one invisible text field takes the keyboard input, and its
 * decoration draws a bordered box per character of the current value. Every edit passes through
 * codeDigits before reaching the caller, who owns the value. While enabled, the slot at the next
 * empty position gets the highlighted border.
 */
package ai.ralvolia.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

internal const val CODE_DIGITS = 6

/**
 * Keeps only the characters '0' to '9' and then truncates, so pasting "12-34 56 7" yields
 * "123456", and input with no digits yields "".
 */
internal fun codeDigits(input: String): String =
  input.filter { it in '0'..'9' }.take(CODE_DIGITS)

@Composable
fun CodeDigitsField(
  value: String,
  onValueChange: (String) -> Unit,
  enabled: Boolean,
  isError: Boolean,
  contentDescription: String,
  modifier: Modifier = Modifier,
  focusRequester: FocusRequester? = null,
) {
  val colors = RalvoliaTheme.colors
  // The text field itself is invisible; the digits are drawn in the boxes of the decoration.
  BasicTextField(
    value = value,
    onValueChange = { onValueChange(codeDigits(it)) },
    modifier = modifier
      .fillMaxWidth()
      .then(focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier)
      .semantics {
        // Tags the field as an SMS one-time-code target so that autofill can offer a received
        // code; whatever it inserts still passes through codeDigits.
        contentType = ContentType.SmsOtpCode
        this.contentDescription = contentDescription
      },
    enabled = enabled,
    textStyle = RalvoliaTextStyles.body.copy(color = Color.Transparent),
    keyboardOptions = KeyboardOptions(
      autoCorrectEnabled = false,
      keyboardType = KeyboardType.NumberPassword,
      imeAction = ImeAction.Done,
    ),
    singleLine = true,
    cursorBrush = SolidColor(Color.Transparent),
    decorationBox = { innerTextField ->
      Box(contentAlignment = Alignment.TopStart) {
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
          verticalAlignment = Alignment.Top,
        ) {
          repeat(CODE_DIGITS) { index ->
            val digit = value.getOrNull(index)?.toString().orEmpty()
            // The highlighted slot is the one at index value.length, so with "123" the fourth box
            // is accented; once all six are filled, no index matches and no box is highlighted.
            val focused = index == value.length && enabled
            // Error outranks focus: every box takes the danger colour, and the width check below
            // also gives each box the 2 dp border.
            val borderColor = when {
              isError -> colors.danger
              focused -> colors.accent
              else -> colors.border
            }
            Box(
              modifier = Modifier
                .weight(1f)
                .height(RalvoliaControlHeight.authentication)
                .clip(RoundedCornerShape(RalvoliaRadius.md))
                .background(colors.surface)
                .border(
                  if (focused || isError) 2.dp else 1.dp,
                  borderColor,
                  RoundedCornerShape(RalvoliaRadius.md),
                ),
              contentAlignment = Alignment.Center,
            ) {
              Text(
                text = digit,
                color = colors.contentPrimary,
                style = RalvoliaTextStyles.screenTitle,
              )
            }
          }
        }
        // The real field covers the same area as the row above it, so a tap on any box reaches it;
        // its text and cursor are transparent, so only the boxes show.
        Box(modifier = Modifier.matchParentSize(), contentAlignment = Alignment.TopStart) {
          innerTextField()
        }
      }
    },
  )
}
