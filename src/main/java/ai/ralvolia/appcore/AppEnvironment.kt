/*
 * Wires the app's services together around one shared API client and token store, and routes
 * account changes to them. The init block builds each store from the database, the API client and
 * the injected platform pieces. It then installs the auth and connectivity callbacks and starts a
 * single consumer coroutine for queued account work. On a transition or deletion, clearing that
 * must happen at once runs on the caller. Store activation, deactivation and local data deletion
 * are queued so they run one at a time, in the order the events arrived. Callers run bootstrap
 * once at startup and onForeground whenever the app is shown.
 */
package ai.ralvolia.appcore

import ai.ralvolia.appcore.platform.AndroidFeedbackPlatform
import ai.ralvolia.appcore.platform.AppSettingsSharedPreferences
import ai.ralvolia.appcore.platform.CalendarChangeObserver
import ai.ralvolia.appcore.platform.CalendarContractReader
import ai.ralvolia.appcore.platform.DailyReminderSharedPreferences
import ai.ralvolia.appcore.platform.DailyReminderWorkScheduler
import ai.ralvolia.appcore.platform.SharedPreferencesCalendarSelection
import ai.ralvolia.appcore.platform.SharedPreferencesDeviceCalendarSync
import ai.ralvolia.appcore.platform.SharedPreferencesFocusPreferences
import ai.ralvolia.ble.RalvoliaBleService
import ai.ralvolia.ble.ProvisioningTransport
import ai.ralvolia.ble.WifiManaging
import ai.ralvolia.ble.WifiOwnerUnlocking
import ai.ralvolia.ble.android.AndroidBleCentral
import ai.ralvolia.database.KeyValueStore
import ai.ralvolia.database.RalvoliaDatabase
import ai.ralvolia.network.ApiClient
import ai.ralvolia.network.ServiceConfig

import android.content.Context

import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlin.time.Duration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

/**
 * Composition root owning the app's long-lived services: the database, secret store, connectivity,
 * BLE provisioning, the shared API client and the account-scoped stores, which it activates,
 * deactivates and clears on account transitions and deletions.
 */
public class AppEnvironment(
    public val database: RalvoliaDatabase,
    secrets: SecretStoring,
    public val connectivity: ConnectivityStore,
    /** BLE device provisioning transport. */
    public val ble: ProvisioningTransport,
    private val focusPreferences: FocusPreferences,
    /** Export directory; temporary export files are purged on account changes. */
    public val exportDirectory: File,
    /** App settings store; supplies the language for error text. */
    public val settings: AppSettingsStore,
    dailyReminderScheduler: DailyReminderScheduler,
    dailyReminderStorage: DailyReminderPreferenceStorage,
    calendarReader: suspend (Set<String>, Instant, Instant) -> List<DeviceCalendarOccurrence>?,
    private val calendarSelection: CalendarSelectionPreferences,
    calendarSyncSettings: DeviceCalendarSyncPreferences,
    private val observeCalendarChanges: (() -> Unit) -> AutoCloseable?,
    private val calendarList: suspend () -> List<DeviceCalendarInfo>? = { null },
    okHttpClient: OkHttpClient = OkHttpClient(),
    /** Platform used by feedback submission. */
    feedbackPlatform: FeedbackPlatform = FeedbackPlatform.Unknown,
    /** User-facing failure translation for this composition and its services. */
    public val errorText: ErrorText = ErrorText.Message,
    /** Scope for the environment's background work. */
    public val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
) {
    /** Token store backed by the secret store. */
    public val tokenStore: TokenStore

    /** Key-value store from the database. */
    public val keyValue: KeyValueStore

    // Shared client whose tokens come from tokenStore; every store below receives this same
    // instance, so cancelling or clearing it affects them all.
    public val api: ApiClient

    /** Authentication session. */
    public val auth: AuthSession

    // Live provider over the shared client, handed to recordingStore as its manual processing.
    public val manualRecordingProcessing: ManualRecordingProcessingProviding

    public val recordingStore: RecordingStore

    public val exportStore: ExportStore

    public val memoStore: MemoStore

    public val ideaStore: IdeaStore

    public val productivityStore: ProductivityStore

    public val focusStore: FocusStore

    public val dailyReminderStore: DailyReminderStore

    public val deviceStore: DeviceStore

    public val feedbackStore: FeedbackStore

    public val provisioningStore: DeviceProvisioningStore

    public val notificationStore: NotificationStore

    public val pairingStore: AgentPairingStore

    public val integrationPairingStore: IntegrationPairingStore

    public val googleCalendarStore: GoogleCalendarStore

    public val calendarSync: DeviceCalendarSync

    /** Wi-Fi provisioning worker, or null when the BLE transport does not implement it. */
    public val wifiManaging: WifiManaging?

    /** Owner unlock worker, or null when the BLE transport does not implement it. */
    public val wifiOwnerUnlocking: WifiOwnerUnlocking?

    private val _sensitiveSessionEnded = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Emits when a session ends or its owner changes, so sensitive screens can close. */
    public val sensitiveSessionEnded: SharedFlow<Unit> = _sensitiveSessionEnded.asSharedFlow()

    /** Account work, run one item after another in order. */
    private val accountWork = Channel<suspend () -> Unit>(capacity = Channel.UNLIMITED)
    // Calendar change registration, created on the first foreground call and then reused; stays
    // null if the platform returned null, so the next foreground tries again.
    private var calendarObserver: AutoCloseable? = null

    // The assignments are ordered by dependency: keyValue and tokenStore before api, api before
    // auth, and focusStore and googleCalendarStore before the calendarSync lambdas that read them.
    init {
        keyValue = database.keyValueStore()
        tokenStore = TokenStore(secrets)
        api = ApiClient(
            okHttpClient = okHttpClient,
            tokenProvider = tokenStore,
        )
        auth = AuthSession(api, tokenStore, keyValue, scope)
        manualRecordingProcessing = LiveManualRecordingProcessingProvider(api)
        recordingStore = RecordingStore(
            api,
            cache = database.recordingCacheStore(),
            outbox = database.recordingOutboxStore(),
            manualProcessing = manualRecordingProcessing,
            scope = scope,
            organizationCache = database.productivityCache(),
            errorText = errorText,
        )
        exportStore = ExportStore(api, exportDirectory, scope, errorText = errorText)
        memoStore = MemoStore(api, dao = database.memoDao(), errorText = errorText)
        ideaStore = IdeaStore(api, dao = database.ideaDao(), errorText = errorText)
        productivityStore = ProductivityStore(api, cache = database.productivityCache(), errorText = errorText)
        focusStore = FocusStore(api, focusPreferences, scope, errorText = errorText)
        dailyReminderStore = DailyReminderStore(dailyReminderScheduler, dailyReminderStorage, scope, errorText)
        deviceStore = DeviceStore(api, errorText)
        feedbackStore = FeedbackStore(
            api, database.feedbackQueueStore(),
            File(exportDirectory.parentFile ?: exportDirectory, if (database.openHelper.databaseName == null) "feedback-${UUID.randomUUID()}" else "feedback"), scope,
            feedbackPlatform,
            isOnline = { connectivity.isOnline.value },
        )
        provisioningStore = DeviceProvisioningStore(api, auth, tokenStore, deviceStore, ble, scope, errorText = errorText)
        notificationStore = NotificationStore(api, errorText = errorText)
        pairingStore = AgentPairingStore(api, scope, errorText = errorText)
        integrationPairingStore = IntegrationPairingStore(api)
        googleCalendarStore = GoogleCalendarStore(api)
        // The owner is read on every call and is null whenever auth is not authenticated. The zone
        // follows the focus store's current preference. Excluded ids are computed only while an
        // excluded Google account is set, and a null calendar list is treated as empty.
        calendarSync = DeviceCalendarSync(
            api = api,
            ownerId = { if (auth.isAuthenticated) auth.user.value?.id else null },
            read = calendarReader,
            selection = calendarSelection,
            settings = calendarSyncSettings,
            zone = { accountZone(focusStore.timeZonePreference.value) },
            scope = scope,
            excludedCalendarIds = {
                googleCalendarStore.excludedAccount.value?.let { GoogleCalendarExclusion.calendarIds(calendarList() ?: emptyList(), it) } ?: emptySet()
            },
        )
        // The safe casts leave these null when the transport lacks the capability rather than
        // throwing.
        wifiManaging = ble as? WifiManaging
        wifiOwnerUnlocking = ble as? WifiOwnerUnlocking
        // One coroutine drains the queue, so each item finishes before the next starts, in send
        // order. Cancellation is rethrown so cancelling the scope ends the loop. Any other
        // exception is dropped and the loop moves on.
        scope.launch {
            for (work in accountWork) {
                try {
                    work()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A failed step must not stop later account work.
                }
            }
        }
        // Queued feedback is retried only when connectivity turns online, not when it goes
        // offline.
        connectivity.onConnectivityChange = { online -> if (online) scope.launch { feedbackStore.retryPending(force = false) } }
        // Both hooks are bound to this instance's handlers, so auth drives all account cleanup
        // through them.
        auth.onAccountTransition = ::onAccountTransition
        auth.onAccountDeletion = ::onAccountDeletion
        // drop(1) skips the first value the flow delivers on collection, so only later changes to
        // the excluded account reschedule a sync.
        scope.launch { googleCalendarStore.excludedAccount.drop(1).collect { calendarSync.scheduleSync() } }
    }

    /** Resolves the service base URL, then restores sign-in state. */
    public suspend fun bootstrap() {
        // A failed key read becomes null and is passed to ServiceConfig.resolve. The base URL is
        // set before auth.bootstrap runs.
        api.updateBaseUrl(ServiceConfig.resolve(runCatching { keyValue.string(KeyValueStore.Key.SERVICE_BASE_URL) }.getOrNull()))
        auth.bootstrap()
        // Passes a zero delay instead of calling without an argument as the other call sites do.
        calendarSync.scheduleSync(Duration.ZERO)
        // Retry feedback still queued from earlier.
        scope.launch { feedbackStore.retryPending(force = false) }
    }

    /** Reconciles calendar and feedback state when the app returns to the foreground. */
    public fun onForeground() {
        // The elvis keeps an existing registration, so repeated foregrounds do not register again.
        calendarObserver = calendarObserver ?: observeCalendarChanges { calendarSync.scheduleSync() }
        calendarSync.scheduleSync()
        scope.launch { feedbackStore.retryPending(force = false) }
    }

    /** Orders account-owner transitions on the account work queue. */
    private fun onAccountTransition(previous: String?, current: String?) {
        // These steps run at once on the caller, before any queued work, so service stores, cached
        // responses, diagnostics and temporary exports are cleared even while older account work
        // is still pending.
        deviceStore.activate(null)
        resetServiceStores()
        api.clearCachedResponses()
        api.diagnostics.clear()
        api.purgeTemporaryExportFiles(exportDirectory)
        // Emits for every case except a first sign-in, since sensitive screens have no previous
        // session to close. For example null to "a" does not emit, while "a" to "b", "a" to null
        // and null to null do. tryEmit never suspends.
        if (previous != null || current == null) _sensitiveSessionEnded.tryEmit(Unit)
        // The Google calendar state reset above is refilled only when an account is now present.
        if (current != null) scope.launch { googleCalendarStore.refresh() }
        calendarSync.scheduleSync()
        // The queued block picks its branch from the two ids. null to "a" only activates. null to
        // null deactivates with a null owner and cancels requests. Any change from a known
        // previous owner deactivates it and cancels requests before possibly activating the new
        // one.
        accountWork.trySend {
            if (previous == null) {
                if (current != null) activateAccount(current) else {
                    deactivateAccount(null)
                    api.cancelAllRequests()
                }
            } else {
                deactivateAccount(previous)
                api.cancelAllRequests()
                // Rechecked at run time because the block may run after later transitions. If auth
                // no longer reports this user as signed in, the account is left deactivated.
                if (current != null && auth.isAuthenticated && auth.user.value?.id == current) activateAccount(current)
            }
        }
    }
    // Handles deletion like a sign-out, but also cancels requests immediately, removes this
    // owner's focus preferences and calendar selection, and queues removal of its local data.
    private fun onAccountDeletion(ownerId: String) {
        deviceStore.activate(null)
        resetServiceStores()
        _sensitiveSessionEnded.tryEmit(Unit)
        api.cancelAllRequests()
        api.clearCachedResponses()
        api.diagnostics.clear()
        api.purgeTemporaryExportFiles(exportDirectory)
        focusPreferences.removeAccount(ownerId)
        calendarSelection.clear(ownerId)
        focusStore.deactivate()
        dailyReminderStore.deactivate(ownerId)
        exportStore.deactivate()
        // Queued behind any pending transition work, so deletion cannot be overtaken by an earlier
        // activation still waiting in the queue.
        accountWork.trySend {
            recordingStore.deleteAllLocalData(ownerId)
            feedbackStore.deleteAllLocalData(ownerId)
            memoStore.deleteAllLocalData(ownerId)
            productivityStore.deactivate(ownerId)
            ideaStore.deleteAllLocalData(ownerId)
        }
    }

    // Shared by both account handlers. It clears the stores that do not take an owner id.
    private fun resetServiceStores() {
        notificationStore.reset()
        pairingStore.reset()
        integrationPairingStore.reset()
        googleCalendarStore.reset()
    }

    // Called only from queued work. deviceStore is activated first, then the owner-scoped stores
    // one by one, each awaited before the next.
    private suspend fun activateAccount(userId: String) {
        deviceStore.activate(userId)
        recordingStore.activate(userId)
        exportStore.activate(userId)
        feedbackStore.activate(userId)
        memoStore.activate(userId)
        productivityStore.activate(userId)
        focusStore.activate(userId)
        dailyReminderStore.activate(userId)
        ideaStore.activate(userId)
    }

    // previous is null when no account was signed in. Stores that take an owner receive it as
    // given.
    private suspend fun deactivateAccount(previous: String?) {
        recordingStore.deactivate(previous)
        exportStore.deactivate()
        feedbackStore.deactivate()
        memoStore.deactivate(previous)
        productivityStore.deactivate(previous)
        focusStore.deactivate()
        dailyReminderStore.deactivate()
        ideaStore.deactivate(previous)
    }

    public companion object {
        /** Builds the live composition from the application context. */
        public fun live(context: Context): AppEnvironment {
            // Everything below is built from the application context, not the caller's context.
            // The settings store and calendar reader are each created once and shared: the error
            // translator reads the current language on each call, and the reader serves both
            // occurrences and the calendar list.
            val appContext = context.applicationContext
            val settings = AppSettingsSharedPreferences.store(appContext)
            val calendarReader = CalendarContractReader(appContext)
            return AppEnvironment(
                database = RalvoliaDatabase.create(appContext),
                secrets = KeystoreSecretStore(appContext),
                connectivity = ConnectivityStore.monitoring(appContext),
                ble = RalvoliaBleService(AndroidBleCentral(appContext)),
                focusPreferences = SharedPreferencesFocusPreferences.create(appContext),
                exportDirectory = File(appContext.noBackupFilesDir, "exports"),
                settings = settings,
                dailyReminderScheduler = DailyReminderWorkScheduler(appContext),
                dailyReminderStorage = DailyReminderSharedPreferences.create(appContext),
                calendarReader = calendarReader::occurrences,
                calendarSelection = SharedPreferencesCalendarSelection.create(appContext),
                calendarSyncSettings = SharedPreferencesDeviceCalendarSync.create(appContext),
                observeCalendarChanges = { changed -> CalendarChangeObserver.register(appContext, changed) },
                calendarList = calendarReader::calendars,
                feedbackPlatform = AndroidFeedbackPlatform(appContext),
                errorText = ErrorTranslator(appContext) { settings.language.value },
            )
        }
    }
}
