/*
 * Builds the profile screen. ProfileRoute collects the auth, device, settings, time-zone,
 * recording-settings and notification flows into one ProfileUiState, then passes it to
 * ProfileContent together with ProfileActions. ProfileContent picks a layout from the auth phase.
 * Only the authenticated phase shows the account card and the device, app-settings and services
 * sections, while loading and guest each show a single card. Device, unread-count and
 * recording-setting loads start only when the phase becomes authenticated. profileDisplayName and
 * profileInitials are plain functions with no Compose dependency.
 */
package ai.ralvolia.feature.profile

import ai.ralvolia.appcore.AppAppearance
import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.AppLanguage
import ai.ralvolia.appcore.AppSettingsStore
import ai.ralvolia.appcore.AuthSession
import ai.ralvolia.designsystem.InlineNotice
import ai.ralvolia.designsystem.RalvoliaControlHeight
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaRadius
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.NoticeTone
import ai.ralvolia.designsystem.PrimaryButton
import ai.ralvolia.designsystem.QuietCard
import ai.ralvolia.designsystem.QuietCardEmphasis
import ai.ralvolia.designsystem.QuietPageHeader
import ai.ralvolia.designsystem.SettingNavigationRow
import ai.ralvolia.designsystem.SettingRow
import ai.ralvolia.network.models.User
import ai.ralvolia.network.models.UserDeviceSummary
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Stateless apart from the scroll position: every value comes from state and every user event goes
 * out through actions, so the same state always renders the same screen.
 */
@Composable
fun ProfileContent(
    state: ProfileUiState,
    actions: ProfileActions,
    modifier: Modifier = Modifier
) {
    val colors = RalvoliaTheme.colors
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.background)
            .windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        // The top bar sits outside the scrolling column, so it stays pinned while the content
        // below it scrolls.
        ProfileTopBar(onBack = actions.onBack)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = RalvoliaLayout.pageHorizontalInset)
                .padding(top = RalvoliaLayout.pageTopInset, bottom = RalvoliaSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.lg)
        ) {
            QuietPageHeader(title = stringResource(R.string.profile_title))
            // Each phase maps to exactly one layout. A new AuthSession.Phase value would need its
            // own branch here.
            when (state.phase) {
                AuthSession.Phase.Loading ->
                    ProfileLoadingCard(stringResource(R.string.profile_account_restoring))

                AuthSession.Phase.Guest -> GuestCard(onSignIn = actions.onSignIn)

                AuthSession.Phase.Authenticated -> {
                    // state.user can still be null in the authenticated phase, so AccountCard
                    // falls back to the default name string in that case.
                    AccountCard(user = state.user, onOpen = actions.onOpenAccount)
                    DeviceSection(state = state, actions = actions)
                    AppSettingsSection(state = state, actions = actions)
                    ServicesSection(
                        unreadNotifications = state.unreadNotifications,
                        actions = actions
                    )
                }
            }
        }
    }
    // The alert sits outside both columns, so it can appear in any phase whenever the
    // auto-transcribe state reports an error. Dismissing it calls onDismissPreferenceError, which
    // ProfileRoute binds to the recording-settings view model.
    if (state.autoTranscribe.showsError) {
        ProfileAlert(
            title = stringResource(R.string.profile_preferences_error_title),
            message = stringResource(R.string.profile_preferences_error_message),
            onDismiss = actions.onDismissPreferenceError
        )
    }
}

/**
 * Shown only in the guest phase. The sign-in button is its only action.
 */
@Composable
private fun GuestCard(onSignIn: () -> Unit) {
    val colors = RalvoliaTheme.colors
    QuietCard(emphasis = QuietCardEmphasis.Strong) {
        Column(verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md)) {
            // The icon has no content description because it is decorative; the title and message
            // text below carry the meaning for accessibility.
            androidx.compose.material3.Icon(
                painter = profilePainter(ProfileIcons.personAdd),
                contentDescription = null,
                modifier = Modifier.size(RalvoliaLayout.iconLarge),
                tint = colors.accent
            )
            Text(
                text = stringResource(R.string.profile_guest_title),
                color = colors.contentPrimary,
                style = RalvoliaTextStyles.cardTitle
            )
            Text(
                text = stringResource(R.string.profile_guest_message),
                color = colors.contentSecondary,
                style = RalvoliaTextStyles.body
            )
            PrimaryButton(
                text = stringResource(R.string.profile_sign_in),
                onClick = onSignIn,
                icon = rememberVectorPainter(Icons.Outlined.Person)
            )
        }
    }
}

fun profileDisplayName(user: User?, fallback: String): String {
    user?.displayName?.takeIf { it.isNotEmpty() }?.let { return it }
    user?.email?.takeIf { it.isNotEmpty() }?.let { return it }
    return user?.phone?.takeIf { it.isNotEmpty() } ?: fallback
}

// First letters of up to two words, or "L" when the name has none.
fun profileInitials(displayName: String): String {
    // Pieces left empty by repeated spaces are filtered out before taking two. Example: "ada
    // lovelace byron" splits into ada, lovelace and byron, keeps the first two, and gives "AL".
    // Locale.ROOT keeps the uppercasing the same whatever the device locale is.
    val initials = displayName
        .split(' ')
        .filter { it.isNotEmpty() }
        .take(2)
        .joinToString("") { it.first().toString() }
        .uppercase(Locale.ROOT)
    return initials.ifEmpty { "L" }
}

/**
 * The whole row is one button. Its onClickLabel gives accessibility services a hint for what
 * opening the account does.
 */
@Composable
private fun AccountCard(user: User?, onOpen: () -> Unit) {
    val colors = RalvoliaTheme.colors
    // The name is computed once and feeds both the avatar initials and the title, so the two
    // always agree.
    val name = profileDisplayName(user, stringResource(R.string.profile_default_name))
    val accountHint = stringResource(R.string.profile_account_open_hint)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClickLabel = accountHint, role = Role.Button, onClick = onOpen),
        horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(RalvoliaLayout.avatarSize)
                .clip(RoundedCornerShape(RalvoliaRadius.lg))
                .background(colors.surface),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = profileInitials(name),
                color = colors.contentPrimary,
                style = RalvoliaTextStyles.cardTitle
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs)
        ) {
            Text(
                text = name,
                color = colors.contentPrimary,
                style = RalvoliaTextStyles.cardTitle
            )
            // The email line is left out when the email is null or empty.
            user?.email?.takeIf { it.isNotEmpty() }?.let { email ->
                Text(
                    text = email,
                    color = colors.contentSecondary,
                    style = RalvoliaTextStyles.secondary
                )
            }
            Text(
                text = stringResource(R.string.profile_account_manage),
                color = colors.accent,
                style = RalvoliaTextStyles.secondary,
                fontWeight = FontWeight.SemiBold
            )
        }
        ProfileChevron()
    }
}

@Composable
private fun SectionTitle(title: String) {
    Text(
        text = title,
        color = RalvoliaTheme.colors.contentPrimary,
        style = RalvoliaTextStyles.cardTitle
    )
}

/**
 * Chooses one of three cards: a loading card, the bound-device card for the first device, or the
 * add-device card.
 */
@Composable
private fun DeviceSection(state: ProfileUiState, actions: ProfileActions) {
    Column(verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm)) {
        SectionTitle(title = stringResource(R.string.profile_section_device))
        val primaryDevice = state.devices.firstOrNull()
        when {
            // The loading card appears only while nothing is cached. A refresh that runs while
            // devices are already listed keeps showing them instead of flashing a spinner.
            state.devicesLoading && state.devices.isEmpty() ->
                ProfileLoadingCard(stringResource(R.string.profile_device_loading))

            // The first device in the store's list is treated as the primary one; the order comes
            // from the store.
            primaryDevice != null ->
                BoundDeviceCard(
                    summary = primaryDevice,
                    additionalCount = maxOf(0, state.devices.size - 1),
                    actions = actions
                )

            else -> UnboundDeviceCard(hasError = state.devicesFailed, actions = actions)
        }
    }
}

/**
 * Both the device row and the Wi-Fi row below it call onOpenDevices, so either one leads to the
 * same devices screen.
 */
@Composable
private fun BoundDeviceCard(
    summary: UserDeviceSummary,
    additionalCount: Int,
    actions: ProfileActions
) {
    val colors = RalvoliaTheme.colors
    QuietCard {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button, onClick = actions.onOpenDevices),
            horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(RalvoliaLayout.playButtonSize)
                    .clip(RoundedCornerShape(RalvoliaRadius.md))
                    .background(colors.background),
                contentAlignment = Alignment.Center
            ) {
                androidx.compose.material3.Icon(
                    painter = profilePainter(ProfileIcons.drive),
                    contentDescription = null,
                    modifier = Modifier.size(RalvoliaLayout.iconRegular),
                    tint = colors.contentPrimary
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs)
            ) {
                Text(
                    text = summary.name ?: stringResource(R.string.profile_default_name),
                    color = colors.contentPrimary,
                    style = RalvoliaTextStyles.cardTitle
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs)
                ) {
                    // The model and its separator are emitted together, only for a non-empty
                    // model, so a separator never appears with nothing before it.
                    summary.model?.takeIf { it.isNotEmpty() }?.let { model ->
                        Text(
                            text = model,
                            color = colors.contentSecondary,
                            style = RalvoliaTextStyles.caption
                        )
                        Text(
                            text = stringResource(R.string.profile_separator),
                            color = colors.contentSecondary,
                            style = RalvoliaTextStyles.caption
                        )
                    }
                    DeviceStatus(status = summary.status)
                }
                // The extra-devices line appears only when the user has more than one device.
                if (additionalCount > 0) {
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs)
                    ) {
                        Text(
                            text = stringResource(R.string.profile_device_additional),
                            color = colors.contentSecondary,
                            style = RalvoliaTextStyles.caption
                        )
                        Text(
                            text = additionalCount.toString(),
                            color = colors.contentSecondary,
                            style = RalvoliaTextStyles.caption
                        )
                    }
                }
            }
            ProfileChevron()
        }
        ProfileDivider()
        // The value text shows the nearby-device requirement next to the Wi-Fi entry before the
        // user opens it.
        SettingNavigationRow(
            title = stringResource(R.string.profile_device_wifi),
            icon = profilePainter(ProfileIcons.wifi),
            onClick = actions.onOpenDevices,
            value = stringResource(R.string.profile_device_nearby_required)
        )
    }
}

/**
 * Matches the raw status string exactly and case-sensitively. "online" and "offline" get a
 * coloured dot and label; anything else, including null, shows the generic bound label.
 */
@Composable
private fun DeviceStatus(status: String?) {
    val colors = RalvoliaTheme.colors
    when (status) {
        "online", "offline" -> {
            // The same colour drives both the dot and the text: the success colour when online,
            // the secondary content colour when offline.
            val color = if (status == "online") colors.success else colors.contentSecondary
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs)
            ) {
                ProfileDot(color = color)
                Text(
                    text = stringResource(
                        if (status == "online") {
                            R.string.profile_device_status_online
                        } else {
                            R.string.profile_device_status_offline
                        }
                    ),
                    color = color,
                    style = RalvoliaTextStyles.caption
                )
            }
        }
        else ->
            Text(
                text = stringResource(R.string.profile_device_status_bound),
                color = colors.contentSecondary,
                style = RalvoliaTextStyles.caption
            )
    }
}

/**
 * When loading failed, a warning notice with a retry action sits above the add-device row. Retry
 * and add go to different actions.
 */
@Composable
private fun UnboundDeviceCard(hasError: Boolean, actions: ProfileActions) {
    QuietCard {
        Column(verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md)) {
            if (hasError) {
                InlineNotice(
                    message = stringResource(R.string.profile_device_load_error),
                    tone = NoticeTone.Warning,
                    onRetry = actions.onRetryDevices
                )
            }
            SettingNavigationRow(
                title = stringResource(R.string.profile_device_add),
                icon = profilePainter(ProfileIcons.driveAdd),
                onClick = actions.onOpenDevices,
                subtitle = stringResource(R.string.profile_device_add_subtitle)
            )
        }
    }
}

/**
 * Composable because it reads string resources. The exhaustive when means a new AppLanguage value
 * won't compile until it has a label.
 */
@Composable
fun AppLanguage.label(): String =
    stringResource(
        when (this) {
            AppLanguage.System -> R.string.profile_language_system
            AppLanguage.English -> R.string.profile_language_english
            AppLanguage.SimplifiedChinese -> R.string.profile_language_simplified_chinese
        }
    )

/**
 * Same pattern as the language label: a new AppAppearance value needs its own string resource
 * before this compiles.
 */
@Composable
fun AppAppearance.label(): String =
    stringResource(
        when (this) {
            AppAppearance.System -> R.string.profile_appearance_system
            AppAppearance.Light -> R.string.profile_appearance_light
            AppAppearance.Dark -> R.string.profile_appearance_dark
        }
    )

@Composable
private fun AppSettingsSection(state: ProfileUiState, actions: ProfileActions) {
    val colors = RalvoliaTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm)) {
        SectionTitle(title = stringResource(R.string.profile_section_app_settings))
        QuietCard {
            SettingNavigationRow(
                title = stringResource(R.string.profile_language),
                icon = profilePainter(ProfileIcons.globe),
                onClick = actions.onOpenLanguage,
                value = state.language.label()
            )
            ProfileDivider()
            // Uses SettingRow with a custom accessory so the current zone id can sit beside the
            // chevron.
            SettingRow(
                title = stringResource(R.string.profile_timezone_title),
                icon = profilePainter(ProfileIcons.clock),
                onClick = actions.onOpenTimeZone,
                accessory = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm)
                    ) {
                        Text(
                            text = state.timeZone,
                            color = colors.contentSecondary,
                            style = RalvoliaTextStyles.secondary
                        )
                        ProfileChevron()
                    }
                }
            )
            ProfileDivider()
            // This row has no onClick, so the switch is the only control that changes
            // auto-transcribe.
            SettingRow(
                title = stringResource(R.string.profile_auto_transcribe),
                subtitle = stringResource(R.string.profile_auto_transcribe_subtitle),
                icon = profilePainter(ProfileIcons.textCheck),
                accessory = {
                    if (state.autoTranscribe.showsProgress) {
                        ProfileProgress()
                    } else {
                        ProfileSwitch(
                            checked = state.autoTranscribe.isOn,
                            onCheckedChange = actions.onAutoTranscribeChange
                        )
                    }
                }
            )
            ProfileDivider()
            SettingNavigationRow(
                title = stringResource(R.string.profile_appearance),
                icon = profilePainter(ProfileIcons.halfCircle),
                onClick = actions.onOpenAppearance,
                value = state.appearance.label()
            )
        }
    }
}

/**
 * Takes only the unread count from the state; every row forwards to its own navigation action.
 */
@Composable
private fun ServicesSection(unreadNotifications: Int, actions: ProfileActions) {
    val colors = RalvoliaTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm)) {
        SectionTitle(title = stringResource(R.string.profile_section_services))
        QuietCard {
            ScanToConnectRow(onClick = actions.onOpenIntegrationPairing)
            ProfileDivider()
            SettingNavigationRow(
                title = stringResource(R.string.profile_storage),
                icon = profilePainter(ProfileIcons.chart),
                onClick = actions.onOpenQuota
            )
            ProfileDivider()
            SettingRow(
                title = stringResource(R.string.profile_notifications_center),
                icon = profilePainter(ProfileIcons.bellBadge),
                onClick = actions.onOpenNotifications,
                accessory = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm)
                    ) {
                        // The badge is hidden when the count is zero or less. Otherwise the raw
                        // number is shown with no cap, so 120 appears as "120".
                        if (unreadNotifications > 0) {
                            Box(
                                modifier = Modifier
                                    .heightIn(min = RalvoliaControlHeight.compact)
                                    .clip(CircleShape)
                                    .background(colors.accent)
                                    .padding(horizontal = RalvoliaSpacing.sm),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = unreadNotifications.toString(),
                                    color = colors.onAccent,
                                    style = RalvoliaTextStyles.caption
                                )
                            }
                        }
                        ProfileChevron()
                    }
                }
            )
            ProfileDivider()
            SettingNavigationRow(
                title = stringResource(R.string.profile_privacy),
                icon = profilePainter(ProfileIcons.lockShield),
                onClick = actions.onOpenPrivacy
            )
            ProfileDivider()
            SettingNavigationRow(
                title = stringResource(R.string.profile_help),
                icon = profilePainter(ProfileIcons.questionCircle),
                onClick = actions.onOpenHelp
            )
            ProfileDivider()
            SettingNavigationRow(
                title = stringResource(R.string.profile_about),
                icon = rememberVectorPainter(Icons.Outlined.Info),
                onClick = actions.onOpenAbout
            )
        }
    }
}

/**
 * Built by hand rather than with SettingNavigationRow, with its own 66 dp minimum height and a 20
 * dp trailing arrow.
 */
@Composable
private fun ScanToConnectRow(onClick: () -> Unit) {
    val colors = RalvoliaTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .heightIn(min = 66.dp),
        horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        androidx.compose.material3.Icon(
            painter = profilePainter(ProfileIcons.qrcodeViewfinder),
            contentDescription = null,
            modifier = Modifier.size(RalvoliaLayout.iconRegular),
            tint = colors.contentPrimary
        )
        Text(
            text = stringResource(R.string.profile_scan_connect),
            color = colors.contentPrimary,
            style = ProfileTextStyles.body,
            modifier = Modifier.weight(1f)
        )
        // The AutoMirrored arrow flips in right-to-left layouts, so it always points toward the
        // trailing edge.
        androidx.compose.material3.Icon(
            painter = rememberVectorPainter(Icons.AutoMirrored.Filled.KeyboardArrowRight),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = colors.contentPrimary
        )
    }
}

const val SHOWS_DEVICE_RECORDINGS = false

/**
 * Connects the stores and settings to ProfileContent. It derives the UI state on each
 * recomposition and starts the loads that depend on sign-in.
 */
@Composable
fun ProfileRoute(
    environment: AppEnvironment,
    settings: AppSettingsStore,
    actions: ProfileActions,
    modifier: Modifier = Modifier
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so these
    // flows are not collected while the screen is in the background.
    val phase by environment.auth.phase.collectAsStateWithLifecycle()
    val user by environment.auth.user.collectAsStateWithLifecycle()
    val devices by environment.deviceStore.devices.collectAsStateWithLifecycle()
    val devicesLoading by environment.deviceStore.isLoading.collectAsStateWithLifecycle()
    val deviceError by environment.deviceStore.lastError.collectAsStateWithLifecycle()
    val language by settings.language.collectAsStateWithLifecycle()
    val appearance by settings.appearance.collectAsStateWithLifecycle()
    val timeZonePreference by environment.focusStore.timeZonePreference
        .collectAsStateWithLifecycle()
    // The initializer runs only when the ViewModelStoreOwner holds no instance yet. Later
    // recompositions and configuration changes reuse the same view model and the api it captured
    // on creation.
    val recordingSettings: ProfileRecordingSettingsViewModel = viewModel {
        ProfileRecordingSettingsViewModel(
            requests = ApiProfileRecordingSettingsRequests(environment.api)
        )
    }
    val autoTranscribe by recordingSettings.state.collectAsStateWithLifecycle()
    val unreadNotifications by environment.notificationStore
        .unreadCount
        .collectAsStateWithLifecycle()
    val isAuthenticated = phase == AuthSession.Phase.Authenticated
    // Keyed on the boolean, not on the phase, so the effect restarts only when authentication
    // turns on or off. A move from Loading to Guest triggers nothing. Leaving composition or
    // changing the key cancels the work in progress.
    LaunchedEffect(isAuthenticated) {
        if (isAuthenticated) {
            // The two refreshes are launched as child coroutines, so they run at the same time.
            // load() is then called in the effect's own coroutine.
            launch { environment.deviceStore.refresh() }
            launch { environment.notificationStore.refreshUnreadCount() }
            recordingSettings.load()
        }
    }
    // devicesFailed is true whenever the device store holds any last error, whether or not devices
    // are cached.
    val state = ProfileUiState(
        phase = phase,
        user = user,
        devices = devices,
        devicesLoading = devicesLoading,
        devicesFailed = deviceError != null,
        language = language,
        appearance = appearance,
        timeZone = timeZonePreference?.timeZone ?: ZoneId.systemDefault().id,
        autoTranscribe = autoTranscribe,
        unreadNotifications = unreadNotifications
    )
    // copy() replaces these two callbacks, so whatever the caller passed for
    // onAutoTranscribeChange and onDismissPreferenceError is ignored.
    ProfileContent(
        state = state,
        actions = actions.copy(
            onAutoTranscribeChange = recordingSettings::setAutoTranscribe,
            onDismissPreferenceError = recordingSettings::dismissError
        ),
        modifier = modifier
    )
}
