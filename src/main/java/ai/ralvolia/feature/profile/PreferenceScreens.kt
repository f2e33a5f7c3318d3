/*
 * Two settings screens, language and appearance, each split into a stateless content composable
 * and a route that binds it to AppSettingsStore. Each route collects one store flow with lifecycle
 * awareness and hands the current value, plus the matching store setter, to its content. The
 * content draws one row per enum entry inside a single card and marks the row equal to the
 * selected value. A tap goes back through onSelect to the store, and the screen holds no selection
 * state of its own.
 */
package ai.ralvolia.feature.profile

import ai.ralvolia.appcore.AppAppearance
import ai.ralvolia.appcore.AppLanguage
import ai.ralvolia.appcore.AppSettingsStore
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.QuietCard
import ai.ralvolia.designsystem.QuietPageHeader
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun LanguageSettingsContent(
    selected: AppLanguage,
    onSelect: (AppLanguage) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    ProfilePage(onBack = onBack, modifier = modifier) {
        QuietPageHeader(
            title = stringResource(R.string.profile_language_title),
            subtitle = stringResource(R.string.profile_language_subtitle),
        )
        QuietCard {
            // Rows follow the enum's declaration order, and dividers go only between rows, so N
            // entries give N-1 dividers.
            AppLanguage.entries.forEachIndexed { index, language ->
                if (index > 0) ProfileDivider()
                // A row is selected by plain equality with the incoming value, and tapping the row
                // that is already selected still calls onSelect with that same value.
                ProfileChoiceRow(selected = selected == language, onClick = { onSelect(language) }) {
                    // The weighted label takes the row's remaining width, leaving the row's own
                    // content after it at the trailing edge.
                    Text(language.label(), modifier = Modifier.weight(1f), style = RalvoliaTextStyles.body, color = RalvoliaTheme.colors.contentPrimary)
                }
            }
        }
    }
}

@Composable
fun LanguageSettingsRoute(
    settings: AppSettingsStore,
    onBack: () -> Unit,
) {
    // The flow is collected only while the lifecycle is at least STARTED, so a screen in the
    // background stops reading the store.
    val selected by settings.language.collectAsStateWithLifecycle()
    // The method reference sends each selection straight to the store, so the checked row follows
    // whatever value the store then holds.
    LanguageSettingsContent(selected = selected, onSelect = settings::setLanguage, onBack = onBack)
}

@Composable
fun AppearanceSettingsContent(
    selected: AppAppearance,
    onSelect: (AppAppearance) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The colors are read once and shared by the icon tint and the label so both match.
    val colors = RalvoliaTheme.colors
    ProfilePage(onBack = onBack, modifier = modifier) {
        QuietPageHeader(
            title = stringResource(R.string.profile_appearance_title),
            subtitle = stringResource(R.string.profile_appearance_subtitle),
        )
        QuietCard {
            AppAppearance.entries.forEachIndexed { index, appearance ->
                if (index > 0) ProfileDivider()
                ProfileChoiceRow(selected = selected == appearance, onClick = { onSelect(appearance) }) {
                    // The fixed-size box keeps every label at the same horizontal offset, whatever
                    // the width of the glyph.
                    Box(Modifier.size(ProfileMetrics.settingsIconBox), contentAlignment = Alignment.Center) {
                        Icon(
                            painter = profilePainter(
                                when (appearance) {
                                    AppAppearance.System -> ProfileIcons.halfCircle
                                    AppAppearance.Light -> ProfileIcons.sun
                                    AppAppearance.Dark -> ProfileIcons.moon
                                }
                            ),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = colors.contentPrimary,
                        )
                    }
                    Text(appearance.label(), modifier = Modifier.weight(1f), style = RalvoliaTextStyles.body, color = colors.contentPrimary)
                }
            }
        }
    }
}

@Composable
fun AppearanceSettingsRoute(
    settings: AppSettingsStore,
    onBack: () -> Unit,
) {
    // Same binding as the language route, using the appearance flow and its setter.
    val selected by settings.appearance.collectAsStateWithLifecycle()
    AppearanceSettingsContent(selected = selected, onSelect = settings::setAppearance, onBack = onBack)
}
