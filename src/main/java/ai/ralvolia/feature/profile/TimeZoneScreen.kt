/*
 * Shows a time-zone settings screen where the user either follows the phone's zone or picks a
 * fixed zone from a searchable list. TimeZoneSettingsRoute reads the stored preference from
 * FocusStore, holds the search text and the saving and error flags as local state, filters the
 * known zones by the search, and packs all of it into a TimeZoneUiState. TimeZoneSettingsContent
 * only renders that state and reports taps through callbacks, which the route turns into save
 * calls. A save writes mode "auto" or "fixed" with a zone id, only one write runs at a time, and
 * the choice rows are disabled while it runs.
 */
package ai.ralvolia.feature.profile

import ai.ralvolia.appcore.FocusStore
import ai.ralvolia.designsystem.RalvoliaControlHeight
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaRadius
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.QuietCard
import ai.ralvolia.designsystem.QuietTextField

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import java.time.ZoneId
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Search box drawn as a rounded row with a search icon and a text field that fills the remaining
 * width; it holds no state, so the text only changes when the caller passes back the value it
 * received through onValueChange.
 */
@Composable
private fun TimeZoneSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    ) {
    val colors = RalvoliaTheme.colors
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .heightIn(min = RalvoliaControlHeight.regular)
                .clip(RoundedCornerShape(RalvoliaRadius.sm))
                .background(colors.surface)
                .padding(horizontal = RalvoliaSpacing.sm + 4.dp),
        horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no content description, accessibility services skip the icon and the field's
        // placeholder describes it instead.
        Icon(
            painter = rememberVectorPainter(Icons.Filled.Search),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = colors.contentSecondary,
        )
        // ImeAction.Search only sets the keyboard's action button, and no keyboard action is
        // passed, since the list is filtered on every change anyway.
        QuietTextField(
            value = value,
            onValueChange = onValueChange,
            placeholder = stringResource(R.string.profile_timezone_search),
            modifier = Modifier.weight(1f),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        )
    }
}

/**
 * Stateless layout: the search field sits above the lazy list, so it stays in place while the list
 * of header, follow-phone card, fixed-zone title and zone rows scrolls beneath it; the error alert
 * is emitted after the Column so it is drawn over the page.
 */
@Composable
internal fun TimeZoneSettingsContent(
    state: TimeZoneUiState,
    onSearchChange: (String) -> Unit,
    onFollowPhone: () -> Unit,
    onSelectZone: (String) -> Unit,
    onDismissError: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    ) {
    val colors = RalvoliaTheme.colors
    val pageHorizontalInset = RalvoliaLayout.pageHorizontalInset
    val cardInset = RalvoliaLayout.cardInset
    val lgRadius = RalvoliaRadius.lg
    Column(
        modifier =
            modifier
                .fillMaxSize()
                .background(colors.background)
                .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        ProfileTopBar(onBack = onBack)
        TimeZoneSearchField(
            value = state.search,
            onValueChange = onSearchChange,
            modifier = Modifier.padding(horizontal = pageHorizontalInset),
        )
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = ProfilePagePadding,
        ) {
            item(key = "header", content = ComposableSingletonsTimeZoneScreenKt.headerItem)
            item(key = "follow") {
                QuietCard(modifier = Modifier.padding(top = RalvoliaSpacing.md)) {
                    // Selected only when the stored mode is exactly "auto"; while the preference
                    // is still null, neither this row nor any zone row is selected. Disabling it
                    // during a save keeps a second choice from starting.
                    ProfileChoiceRow(
                        selected = state.preference?.mode == "auto",
                        onClick = onFollowPhone,
                        enabled = !state.isSaving,
                    ) {
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs),
                        ) {
                            Text(
                                text = stringResource(R.string.profile_timezone_follow_phone),
                                color = colors.contentPrimary,
                                style = RalvoliaTextStyles.body,
                            )
                            // Shows the system default zone id, such as "Europe/Berlin", which is
                            // the zone that would be saved if this row is tapped.
                            Text(
                                text = state.phoneZone,
                                color = colors.contentSecondary,
                                style = RalvoliaTextStyles.caption,
                            )
                        }
                    }
                }
            }
            item(key = "fixed") {
                Text(
                    text = stringResource(R.string.profile_timezone_fixed),
                    modifier = Modifier.padding(vertical = RalvoliaSpacing.md),
                    color = colors.contentPrimary,
                    style = RalvoliaTextStyles.cardTitle,
                )
            }
            // The zone rows look like one card: this spacer draws the rounded top edge, each row
            // paints its own surface background, and the list-bottom spacer draws the rounded
            // bottom, so the card still has both ends when the filter leaves zero rows.
            item(key = "list-top") {
                Spacer(
                    Modifier
                        .fillMaxWidth()
                        .height(cardInset)
                        .clip(RoundedCornerShape(topStart = lgRadius, topEnd = lgRadius))
                        .background(colors.surface),
                )
            }
            // Zone ids are used as item keys, so the filtered list must not contain the same id
            // twice; the keys keep each row's identity stable as the filter adds and removes rows.
            itemsIndexed(state.zones, key = { _, zone -> zone }) { _, zone ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(colors.surface)
                        .padding(horizontal = cardInset),
                ) {
                    // A row is checked only when the mode is "fixed" and the stored id matches
                    // exactly; in "auto" mode no row is checked, even the one equal to the phone's
                    // zone.
                    val selected = state.preference?.mode == "fixed" && state.preference.timeZone == zone
                    ProfileChoiceRow(
                        selected = selected,
                        onClick = { onSelectZone(zone) },
                        enabled = !state.isSaving,
                    ) {
                        Text(
                            text = ProfileTimeZones.displayName(zone),
                            modifier = Modifier.weight(1f),
                            color = colors.contentPrimary,
                            style = RalvoliaTextStyles.body,
                        )
                    }
                    // Each row, including the last, ends with a divider above the rounded bottom
                    // spacer.
                    ProfileDivider()
                }
            }
            item(key = "list-bottom") {
                Spacer(
                    Modifier
                        .fillMaxWidth()
                        .height(cardInset)
                        .clip(RoundedCornerShape(bottomStart = lgRadius, bottomEnd = lgRadius))
                        .background(colors.surface),
                )
            }
            // The saving indicator is added to the end of the list only while a write is running.
            if (state.isSaving) {
                item(key = "saving", content = ComposableSingletonsTimeZoneScreenKt.savingItem)
            }
        }
    }
    // The alert stays up until onDismissError clears showsError in the route.
    if (state.showsError) {
        ProfileAlert(
            title = stringResource(R.string.profile_timezone_save_error),
            onDismiss = onDismissError,
        )
    }
}

/**
 * Owns the screen state and the link to FocusStore, and rebuilds a TimeZoneUiState on each
 * recomposition for the stateless content.
 */
@Composable
fun TimeZoneSettingsRoute(
    focusStore: FocusStore,
    onBack: () -> Unit,
    ) {
    // Collection pauses while the screen's lifecycle is below STARTED, so a stored preference that
    // changed in the meantime appears once the screen is visible again.
    val state = focusStore.timeZonePreference.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // search and showsError are held with rememberSaveable, so they survive a configuration
    // change; isSaving is held with plain remember.
    var search by rememberSaveable { mutableStateOf("") }
    var isSaving by remember { mutableStateOf(false) }
    var showsError by rememberSaveable { mutableStateOf(false) }
    // The full zone list is built once while this route stays in composition, and the filtered
    // list is recomputed only when search changes, so typing "ber" runs one match over allZones
    // for that text.
    val allZones = remember { ProfileTimeZones.known() }
    val filteredZones = remember(search) { ProfileTimeZones.matches(allZones, search) }
    // phoneZone is read again on every recomposition, so a change to the device zone shows up the
    // next time the screen recomposes.
    val uiState = TimeZoneUiState(
        preference = state.value,
        phoneZone = ZoneId.systemDefault().id,
        search = search,
        zones = filteredZones,
        isSaving = isSaving,
        showsError = showsError,
    )

    // Returns at once while a write is running. isSaving is set before the coroutine is launched,
    // so two taps within the same frame still start only one write.
    fun save(mode: String, timeZone: String) {
        if (isSaving) return
        isSaving = true
        scope.launch {
            // Cancellation is rethrown, so leaving the screen cancels the write without raising
            // the alert, while any other exception sets showsError; finally clears isSaving on
            // success, failure and cancellation alike.
            try {
                focusStore.setTimeZone(mode, timeZone)
            } catch (cause: CancellationException) {
                throw cause
            } catch (error: Exception) {
                showsError = true
            } finally {
                isSaving = false
            }
        }
    }

    // Following the phone saves mode "auto" with the system zone id read at tap time, and tapping
    // a zone row saves mode "fixed" with that row's id.
    TimeZoneSettingsContent(
        state = uiState,
        onSearchChange = { search = it },
        onFollowPhone = { save("auto", ZoneId.systemDefault().id) },
        onSelectZone = { save("fixed", it) },
        onDismissError = { showsError = false },
        onBack = onBack,
    )
}
