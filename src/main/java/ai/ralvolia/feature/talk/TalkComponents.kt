/*
 * Compose building blocks for a chat screen: a thin divider, two message bubbles mirrored on
 * opposite sides, and a pill-shaped action button. Both bubbles share TalkBubbleShape, the same
 * padding and TalkText.callout, and differ only in side, fill and text colour. All colours are
 * read from RalvoliaTheme.colors when composed. TalkCapsuleButton is a RowScope extension, so it
 * can only be placed inside a Row, where weight(1f) splits the width evenly among sibling buttons.
 */
package ai.ralvolia.feature.talk

import ai.ralvolia.designsystem.RalvoliaIcon
import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// A 1dp full-width hairline in the muted colour at the given alpha.
@Composable
internal fun TalkHairline(alpha: Float, modifier: Modifier = Modifier) = Box(
    modifier
        .fillMaxWidth()
        .height(1.dp)
        .background(RalvoliaTheme.colors.muted.copy(alpha = alpha)),
)

/**
 * Public so other screens can clip to the same 20dp corners as the bubbles.
 */
val TalkBubbleShape = RoundedCornerShape(20.dp)

// The user's own turn, right-aligned on filled ink.
@Composable
internal fun TalkUserBubble(text: String, modifier: Modifier = Modifier) = Row(
    modifier = modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.End,
) {
    // Reserves a fixed 38dp on the left, so even long user text stays indented; on a 360dp row the
    // bubble gets at most 322dp.
    Spacer(Modifier.width(38.dp))
    // fill = false lets short text shrink to its own width, while long text is capped at the
    // remaining width and wraps; clip precedes background so the fill gets rounded corners.
    Text(
        text = text,
        modifier = Modifier
            .weight(1f, fill = false)
            .clip(TalkBubbleShape)
            .background(RalvoliaTheme.colors.ink)
            .padding(horizontal = 17.dp, vertical = 14.dp),
        style = TalkText.callout,
        color = RalvoliaTheme.colors.canvas,
    )
}

// The assistant's reply, left-aligned on a translucent card behind ink text.
@Composable
internal fun TalkAssistantBubble(text: String, modifier: Modifier = Modifier) = Row(
    modifier = modifier.fillMaxWidth(),
) {
    Text(
        text = text,
        modifier = Modifier
            .weight(1f, fill = false)
            .clip(TalkBubbleShape)
            .background(RalvoliaTheme.colors.card.copy(alpha = 0.8f))
            .padding(horizontal = 17.dp, vertical = 14.dp),
        style = TalkText.callout,
        color = RalvoliaTheme.colors.ink,
    )
    // Mirrors the user spacer on the right side.
    Spacer(Modifier.width(38.dp))
}

// A pill-shaped button sharing the row width; prominent uses the accent fill with white content.
@Composable
fun RowScope.TalkCapsuleButton(
    text: String,
    onClick: () -> Unit,
    prominent: Boolean,
    enabled: Boolean = true,
    icon: Int? = null,
) {
    val colors = RalvoliaTheme.colors
    // One tint serves both icon and label, so they always match.
    val tint = if (prominent) Color.White else colors.ink
    // The whole pill fades to 0.45 alpha when disabled; padding comes after clickable, so the
    // padded edges are tappable too.
    Row(
        modifier = Modifier
            .weight(1f)
            .heightIn(min = 50.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(CircleShape)
            .background(if (prominent) colors.accent else colors.card)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no icon, spacedBy still centres the label alone.
        if (icon != null) {
            RalvoliaIcon(icon = icon, size = 18.dp, tint = tint)
        }
        Text(text = text, style = TalkText.callout, color = tint, fontWeight = FontWeight.SemiBold)
    }
}
