/*
 * Runs device setup over BLE as a state machine whose progress is published through StateFlows:
 * scan for devices, read the device's Wi-Fi list, send credentials, then wait for a result. Each
 * public action cancels the job in `operation` and launches a new one in `scope`, handing the
 * previous job to the ScanDevices, ReadWifi or ProvisionSend helpers. While a send runs, `apply`
 * takes device statuses tagged with an attempt number and sets shared fields (`deviceJoinedWifi`,
 * `addWifiClosed`, `deviceFailure`). `waitForWifi` and `pollUntilBound` check those fields on
 * every round. A send ends in one of two ways: the device joins Wi-Fi when no onboarding session
 * was started, or the session is polled until the cloud reports it as bound.
 */
package ai.ralvolia.appcore

import ai.ralvolia.ble.ProvisioningTransport
import ai.ralvolia.ble.WifiOwnerUnlocking
import ai.ralvolia.bleprotocol.AccountRefusal
import ai.ralvolia.bleprotocol.BleError
import ai.ralvolia.bleprotocol.BleProtocol
import ai.ralvolia.bleprotocol.BleTransportContract
import ai.ralvolia.bleprotocol.DeviceStatus
import ai.ralvolia.bleprotocol.DiscoveredDevice
import ai.ralvolia.bleprotocol.ProvisioningRole
import ai.ralvolia.bleprotocol.WifiNetwork
import ai.ralvolia.network.ApiClient
import ai.ralvolia.network.ApiError
import ai.ralvolia.network.apiJson
import ai.ralvolia.network.endpoints.OnboardingApi
import ai.ralvolia.network.models.OnboardingDeviceState
import ai.ralvolia.network.models.OnboardingSessionResponse
import ai.ralvolia.network.models.OnboardingStartResponse
import ai.ralvolia.network.models.User

import java.util.concurrent.CancellationException

import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Управляет настройкой устройства по BLE: поиск устройств, чтение сетей Wi-Fi,
 * отправка учётных данных и ожидание привязки в облаке.
 */
public class DeviceProvisioningStore(
  private val api: ApiClient,
  private val auth: AuthSession,
  private val tokenStore: TokenStore,
  private val deviceStore: DeviceStore,
  internal val ble: ProvisioningTransport,
  internal val scope: CoroutineScope,
  private val timeSource: TimeSource.WithComparableMarks = TimeSource.Monotonic,
  internal val errorText: ErrorText = ErrorText.Message
) {
  /**
   * `isBusy` counts four of these phases as busy, and `setPhase` clears the owner deadline in
   * every phase except SENDING_CREDENTIALS and WAITING_FOR_DEVICE.
   */
  public enum class Phase { IDLE, SCANNING_DEVICES, READING_WIFI, READY, SENDING_CREDENTIALS, WAITING_FOR_DEVICE, COMPLETED, FAILED }
  /**
   * BOUND means the onboarding session reached "bound"; WIFI_ADDED means no session was started
   * and the device reported joining Wi-Fi.
   */
  public enum class Outcome { BOUND, WIFI_ADDED }
  /**
   * This issue is cleared at the start of every Wi-Fi read and by `reset`.
   */
  public enum class WifiScanIssue { UNSUPPORTED, FAILED }

  private val _phase = MutableStateFlow(Phase.IDLE)
  public val phase: StateFlow<Phase> = _phase.asStateFlow()
  /**
   * `apply` sets this to now plus `ownerConfirmationWindow` on `account_confirm`; a refusal, a new
   * `provision` or a phase outside sending or waiting clears it.
   */
  private val _ownerConfirmationDeadline = MutableStateFlow<ComparableTimeMark?>(null)
  public val ownerConfirmationDeadline: StateFlow<ComparableTimeMark?> = _ownerConfirmationDeadline.asStateFlow()
  /**
   * Default is 30 seconds; the value is a var, so a different window can be set before statuses
   * arrive.
   */
  internal var ownerConfirmationWindow: Duration = 30.toDuration(DurationUnit.SECONDS)
  private val _outcome = MutableStateFlow<Outcome?>(null)
  public val outcome: StateFlow<Outcome?> = _outcome.asStateFlow()
  /**
   * This field is internal rather than private, so code elsewhere in the module can write the list
   * directly.
   */
  internal val _devices = MutableStateFlow<List<DiscoveredDevice>>(emptyList())
  public val devices: StateFlow<List<DiscoveredDevice>> = _devices.asStateFlow()
  internal val _networks = MutableStateFlow<List<WifiNetwork>>(emptyList())
  public val networks: StateFlow<List<WifiNetwork>> = _networks.asStateFlow()
  internal val _wifiScanIssue = MutableStateFlow<WifiScanIssue?>(null)
  public val wifiScanIssue: StateFlow<WifiScanIssue?> = _wifiScanIssue.asStateFlow()
  internal val _selectedDevice = MutableStateFlow<DiscoveredDevice?>(null)
  public val selectedDevice: StateFlow<DiscoveredDevice?> = _selectedDevice.asStateFlow()
  /** Локализуемый текст прогресса. */
  internal val _statusText = MutableStateFlow<DeviceText?>(null)
  public val statusText: StateFlow<DeviceText?> = _statusText.asStateFlow()
  private val _statusDetail = MutableStateFlow<DeviceText?>(null)
  public val statusDetail: StateFlow<DeviceText?> = _statusDetail.asStateFlow()
  /**
   * Set only from the session's `deviceId` once polling returns a bound session.
   */
  private val _boundDeviceId = MutableStateFlow<String?>(null)
  public val boundDeviceId: StateFlow<String?> = _boundDeviceId.asStateFlow()
  internal val _lastError = MutableStateFlow<DeviceText?>(null)
  public val lastError: StateFlow<DeviceText?> = _lastError.asStateFlow()
  private val _needsAddWifi = MutableStateFlow(false)
  /** Устройство закрыло добавление Wi-Fi, и отправку нужно повторить. */
  public val needsAddWifi: StateFlow<Boolean> = _needsAddWifi.asStateFlow()
  /**
   * Set when the device refuses with OwnerNotConfirmed; cleared by `provision` and `reset`.
   */
  private val _ownerDidNotConfirm = MutableStateFlow(false)
  public val ownerDidNotConfirm: StateFlow<Boolean> = _ownerDidNotConfirm.asStateFlow()
  /** Повтор заново отправляет данные, если добавление Wi-Fi закрыто или владелец не подтвердил. */
  public val resendsOnRetry: Boolean get() = _needsAddWifi.value || _ownerDidNotConfirm.value

  // Разблокировку владельцем поддерживает только транспорт с `WifiOwnerUnlocking`.
  private val ownerUnlock = (ble as? WifiOwnerUnlocking)
      ?.let { DeviceWifiOwnerUnlock(api, it, timeSource) }
  // Состояние текущей отправки; его меняют отправка и `apply()`.
  internal var addWifiClosed: Boolean = false
  /**
   * Set by `apply` from a refusal or a failure code; `waitForWifi` and `pollUntilBound` turn it
   * into DeviceFailed on their next round.
   */
  internal var deviceFailure: DeviceText? = null
  /**
   * Set by `apply` on `wifi_connected`; `waitForWifi` returns as soon as it sees true.
   */
  private var deviceJoinedWifi: Boolean = false
  /**
   * The current job. It is compared by identity in `provision`'s catch block to tell whether a
   * cancelled job is still the current one.
   */
  private var operation: Job? = null
  /**
   * With the VERIFY role, `pollUntilBound` throws BindingNotAccepted if the device has not
   * reported `device_online` within this window (75 seconds by default).
   */
  internal var verifyWindow: Duration = 75.toDuration(DurationUnit.SECONDS)
  /**
   * Set by `credential` during the send. It is read afterwards to choose the waiting text and to
   * decide whether a locked send may be unlocked by the owner.
   */
  private var role: ProvisioningRole? = null
  /**
   * `apply` drops any status whose attempt number differs from this value, so statuses from an
   * earlier attempt cannot change the current state.
   */
  internal var sendAttempt: Int = 0
  /**
   * `apply` treats `wifi_locked` as closing Wi-Fi addition only while this is true.
   */
  internal var sendInFlight: Boolean = false

  /**
   * `rescanWifi` and the UI use this value to avoid starting work on top of a running operation.
   */
  public val isBusy: Boolean get() = when (_phase.value) {
    Phase.SCANNING_DEVICES, Phase.READING_WIFI, Phase.SENDING_CREDENTIALS, Phase.WAITING_FOR_DEVICE -> true
    else -> false
  }

  /**
   * Only the stored error is cleared; the phase and status detail keep the failure.
   */
  public fun clearLastError() { _lastError.value = null }

  /**
   * Вне отправки и ожидания устройства срок подтверждения владельцем сбрасывается.
   */
  internal fun setPhase(phase: Phase) {
    // The phase is published before the deadline is cleared, so for a moment observers can see the
    // new phase together with the old deadline.
    _phase.value = phase
    if (phase != Phase.SENDING_CREDENTIALS && phase != Phase.WAITING_FOR_DEVICE) {
      _ownerConfirmationDeadline.value = null
    }
  }

  /** Показывает локализованный статус. */
  internal fun showStatus(key: DeviceTextKey) {
    _statusText.value = DeviceText.Localized(key)
  }

  /**
   * The auth check runs first. When it fails, the phase becomes FAILED with LoginRequired and the
   * running job is not touched.
   */
  public fun scanDevices() {
    if (!ensureAuthenticated()) return
    // The previous job is cancelled but still passed to ScanDevices, so the new scan has access to
    // the earlier job.
    val previous = operation
    previous?.cancel()
    setPhase(Phase.SCANNING_DEVICES)
    _lastError.value = null
    showStatus(DeviceTextKey.SEARCHING_DEVICES)
    operation = scope.launch { ScanDevices(previous, this@DeviceProvisioningStore)(this) }
  }

  /**
   * `checkOwner = true` makes the Wi-Fi read start with the CHECKING_DEVICE status instead of
   * READING_WIFI.
   */
  public fun select(device: DiscoveredDevice) {
    operation?.cancel()
    _selectedDevice.value = device
    _networks.value = emptyList()
    readWifi(device, refresh = false, checkOwner = true)
  }

  /**
   * Does nothing while another operation is busy or when no device is selected; `refresh = true`
   * asks for a fresh read.
   */
  public fun rescanWifi() {
    val device = _selectedDevice.value
    if (!isBusy && device != null) readWifi(device, refresh = true)
  }

  /**
   * Unlike scanning and sending, this path does not check authentication.
   */
  private fun readWifi(device: DiscoveredDevice, refresh: Boolean, checkOwner: Boolean = false) {
    val previous = operation
    setPhase(Phase.READING_WIFI)
    _wifiScanIssue.value = null
    _lastError.value = null
    _statusDetail.value = null
    showStatus(if (checkOwner) DeviceTextKey.CHECKING_DEVICE else DeviceTextKey.READING_WIFI)
    operation = scope.launch { ReadWifi(previous, checkOwner, this@DeviceProvisioningStore, device, refresh)(this) }
  }

  /**
   * `true` только когда сервер подтвердил другого владельца; любая ошибка запроса даёт `false`.
   */
  internal suspend fun isOwnedByAnotherAccount(device: DiscoveredDevice): Boolean {
    // No request is sent when the user is signed out, when no code can be taken from the BLE name,
    // or when the code is not 8 characters long.
    if (!auth.isAuthenticated) return false
    val deviceId = BleProtocol.deviceCode(device.name) ?: return false
    if (deviceId.length != 8) return false
    return try {
      api.send(OnboardingApi.deviceState(deviceId), OnboardingDeviceState.serializer()).isOwnedByAnotherAccount
    } catch (e: CancellationException) {
      throw e
    } catch (_: Exception) {
      false
    }
  }

  /**
   * Отправляет учётные данные Wi-Fi выбранному устройству и ждёт результата.
   */
  public fun provision(ssid: String, password: String) {
    // Both checks run before any result is used. When the user is signed out and no device is
    // selected, the NoDevice failure is written after LoginRequired and is the one shown.
    val authenticated = ensureAuthenticated()
    val device = _selectedDevice.value
    if (!authenticated || device == null) {
      if (device == null) fail(ProvisioningError.NoDevice())
      return
    }
    // Only the SSID is trimmed, so an SSID of spaces alone fails with NoSsid; the password is sent
    // exactly as given.
    val cleanSsid = ssid.trim()
    if (cleanSsid.isEmpty()) return fail(ProvisioningError.NoSsid())

    // All per-send state is reset before the launch, so flags from an earlier attempt cannot
    // decide this one.
    operation?.cancel()
    // Сброс состояния прошлой отправки.
    deviceFailure = null
    role = null
    _needsAddWifi.value = false
    _ownerDidNotConfirm.value = false
    _ownerConfirmationDeadline.value = null
    addWifiClosed = false
    _outcome.value = null
    deviceJoinedWifi = false
    _boundDeviceId.value = null
    _lastError.value = null
    setPhase(Phase.SENDING_CREDENTIALS)
    showStatus(DeviceTextKey.CONNECTING_DEVICE)
    _statusDetail.value = null

    operation = scope.launch {
      try {
        // An empty token counts as missing; LoginRequired is thrown inside the try, so it reaches
        // `fail` through the catch block.
        val token = tokenStore.bearerToken?.takeIf { it.isNotEmpty() }
        val user = auth.user.value
        if (token == null || user == null) throw ProvisioningError.LoginRequired()

        // ProvisionSend gets this holder; if it is still empty after sending, no onboarding
        // session exists and the Wi-Fi-only completion path is taken.
        val startedSession = Ref.ObjectRef<OnboardingStartResponse?>()

        // A local function, so the retry after an owner unlock repeats the send with the same
        // arguments and session holder.
        suspend fun send() =
          ProvisionSend(this@DeviceProvisioningStore, device, cleanSsid, password, token, user, startedSession)()

        // Отправка только Wi-Fi может быть заблокирована устройством; тогда нужна
        // разблокировка владельцем и повторная отправка.
        try {
          send()
        } catch (e: BleError.WifiLocked) {
          val unlock = ownerUnlock
          // Owner unlocking is tried only when the detected role is WIFI_ONLY and the transport
          // supports unlocking; in every other case the lock is reported as a plain WifiLocked
          // error.
          if (role != ProvisioningRole.WIFI_ONLY || unlock == null) throw BleError.WifiLocked()
          // If the job was cancelled while the send failed, it exits without showing unlock
          // progress.
          if (!isActive) return@launch
          showStatus(DeviceTextKey.CONFIRMING_OWNERSHIP)
          _statusDetail.value = null
          try {
            unlock.unlock(device)
          } catch (_: DeviceWifiUnlockError.OldFirmware) {
            // Старая прошивка не поддерживает разблокировку.
            throw BleError.WifiLocked()
          }
          // After the unlock the send runs again through the unlock helper's retry, and any error
          // from it goes to the outer handler.
          unlock.retryWhileLocked { send() }
        }

        if (!isActive) return@launch
        // WAITING_FOR_DEVICE keeps the owner-confirmation deadline, because `setPhase` clears it
        // only outside sending and waiting.
        setPhase(Phase.WAITING_FOR_DEVICE)
        val session = startedSession.element
        if (session == null) {
          // Без сессии онбординга результатом служит подключение устройства к Wi-Fi.
          showStatus(DeviceTextKey.JOINING_NEW_WIFI)
          // Returns once `apply` has seen `wifi_connected`. Otherwise it throws DeviceFailed or
          // WifiTimeout after 90 seconds.
          waitForWifi()
          if (!isActive) return@launch
          // The BLE link is closed only after the result is certain and before COMPLETED is
          // published.
          ble.disconnect()
          setPhase(Phase.COMPLETED)
          _outcome.value = Outcome.WIFI_ADDED
          showStatus(DeviceTextKey.WIFI_ADDED)
          _statusDetail.value = DeviceText.Plain(cleanSsid)
          deviceStore.refresh()
        } else {
          showStatus(
            when (role) {
              ProvisioningRole.RECONNECT -> DeviceTextKey.SENT_WAITING_FOR_RECONNECT
              ProvisioningRole.VERIFY -> DeviceTextKey.SENT_WAITING_FOR_VERIFY
              else -> DeviceTextKey.SENT_WAITING_FOR_BINDING
            }
          )
          // The verify window applies only to the VERIFY role; RECONNECT and claim wait for the
          // full cloud window.
          val finished = pollUntilBound(session.sessionId, verifying = role == ProvisioningRole.VERIFY)
          if (!isActive) return@launch
          ble.disconnect()
          _boundDeviceId.value = finished.deviceId
          setPhase(Phase.COMPLETED)
          _outcome.value = Outcome.BOUND
          showStatus(
            if (role == ProvisioningRole.RECONNECT) DeviceTextKey.RECONNECTED else DeviceTextKey.BOUND
          )
          // The server's device name is preferred; the BLE advertised name is the fallback.
          _statusDetail.value = DeviceText.Plain(finished.deviceName ?: device.name)
          deviceStore.refresh()
        }
      } catch (e: Exception) {
        // A cancelled job returns to IDLE only while it is still the current operation. It does not
        // disconnect or publish an error, because cancel() or a newer operation owns that state.
        if (!isActive) {
          if (operation === coroutineContext[Job]) setPhase(Phase.IDLE)
          return@launch
        }
        // The link is closed before the error is published, whether the failure came from the
        // device, the server or a timeout.
        ble.disconnect()
        // Вне режима только Wi-Fi закрытое добавление Wi-Fi предлагает повторную отправку.
        if (role != ProvisioningRole.WIFI_ONLY && (addWifiClosed || isLockedRefusal(e))) {
          _needsAddWifi.value = true
          fail(ProvisioningError.AddWifiClosed(device.name))
        } else {
          // A CancellationException thrown by a callee while the job is still active ends in IDLE
          // without an error message.
          if (e is CancellationException) setPhase(Phase.IDLE) else fail(e)
        }
      }
    }
  }

  /**
   * Формирует учётные данные для устройства: только Wi-Fi или аккаунт с токеном онбординга.
   * Определённая роль сохраняется в `role`, начатая сессия передаётся в `onSession`.
   */
  internal suspend fun credential(
    status: DeviceStatus?,
    device: DiscoveredDevice,
    token: String,
    user: User,
    onSession: (OnboardingStartResponse) -> Unit,
  ): ByteArray {
    // Only a WIFI_ONLY first guess triggers the account device list refresh; the other roles are
    // used as detected.
    var detected = DeviceStatus.provisioningRole(status)
    if (detected == ProvisioningRole.WIFI_ONLY) {
      // Список устройств аккаунта уточняет роль.
      showStatus(DeviceTextKey.CHECKING_DEVICE)
      deviceStore.refresh()
      // If the refresh left an error, `known` stays null and the role is computed again without
      // the account's device list.
      val known = if (deviceStore.lastError.value == null)
        deviceStore.devices.value.mapNotNull { it.deviceUid } else null
      detected = DeviceStatus.provisioningRole(status, known)
    }
    // The role is stored before any return, so `provision` can read it even when starting the
    // session fails.
    role = detected
    if (detected == ProvisioningRole.WIFI_ONLY) {
      showStatus(DeviceTextKey.SENDING_WIFI_ONLY)
      return BleProtocol.wifiOnlyCredential
    }
    showStatus(
      when (detected) {
        ProvisioningRole.RECONNECT -> DeviceTextKey.SESSION_FOR_RECONNECT
        ProvisioningRole.VERIFY -> DeviceTextKey.SESSION_FOR_VERIFY
        else -> DeviceTextKey.SESSION_FOR_CLAIM
      }
    )
    // HTTP 409 from the start request means the device belongs to another account; every other API
    // error is rethrown unchanged.
    val started = try {
      api.send(OnboardingApi.start(device.name), OnboardingStartResponse.serializer())
    } catch (e: ApiError) {
      if (e.statusCode == 409) throw ProvisioningError.OwnedByAnotherAccount()
      throw e
    }
    // The session is handed back before the credential is sent, so `provision` can poll it once
    // the send completes.
    onSession(started)
    showStatus(
      if (detected == ProvisioningRole.RECONNECT) DeviceTextKey.SENDING_ACCOUNT_FOR_RECONNECT
      else DeviceTextKey.SENDING_ACCOUNT
    )
    // The account credential is JSON with the bearer token, the session's onboarding token and the
    // user, encoded as UTF-8 bytes.
    return apiJson.encodeToString(
      PlatformCredential.serializer(),
      PlatformCredential(
        token = token,
        onboardingToken = started.onboardingToken,
        user = user
      )
    ).encodeToByteArray()
  }

  /**
   * The link is closed and the phase set to IDLE even when no job is running; errors and
   * selections are left as they are.
   */
  public fun cancel() {
    operation?.cancel()
    ble.disconnect()
    setPhase(Phase.IDLE)
  }

  /**
   * Requests made during sending or waiting are ignored, so a new setup cannot interrupt a send.
   */
  public fun startNewSetup() {
    if (_phase.value != Phase.SENDING_CREDENTIALS && _phase.value != Phase.WAITING_FOR_DEVICE) {
      reset()
      scanDevices()
    }
  }

  /**
   * `cancel` runs first so no job can write state after it has been cleared; `sendAttempt` is not
   * changed here.
   */
  public fun reset() {
    cancel()
    _needsAddWifi.value = false
    _ownerDidNotConfirm.value = false
    addWifiClosed = false
    _devices.value = emptyList()
    _networks.value = emptyList()
    _wifiScanIssue.value = null
    _selectedDevice.value = null
    _statusText.value = null
    _statusDetail.value = null
    _boundDeviceId.value = null
    _outcome.value = null
    role = null
    _lastError.value = null
    deviceFailure = null
  }

  /**
   * Each round makes one session request and then waits up to 10 × 200 ms = 2 seconds. Against the
   * 120-second window this gives roughly 60 rounds, fewer when requests are slow.
   */
  private suspend fun pollUntilBound(
    sessionId: String,
    verifying: Boolean = false,
  ): OnboardingSessionResponse {
    // Both deadlines count from the start of polling, not from the device going online.
    val cloudDeadline = timeSource.markNow().plus(CLOUD_WINDOW)
    val verifyDeadline = timeSource.markNow().plus(verifyWindow)
    var lastServerError: Exception? = null
    var deviceOnline = false
    while (currentCoroutineContext().isActive && cloudDeadline.hasNotPassedNow()) {
      deviceFailure?.let { throw ProvisioningError.DeviceFailed(it) }
      try {
        val session = api.send(
          OnboardingApi.session(sessionId),
          OnboardingSessionResponse.serializer()
        )
        // Status matching ignores case; any status other than these three just leads to another
        // round.
        when (session.status.lowercase()) {
          "bound" -> return session
          "failed" -> throw ProvisioningError.DeviceFailed(
            session.reason?.let { DeviceText.Plain(it) }
              ?: DeviceText.Localized(DeviceTextKey.BINDING_FAILED)
          )
          "device_online" -> {
            // Устройство в сети и привязывается в облаке.
            deviceOnline = true
            showStatus(DeviceTextKey.DEVICE_ONLINE_BINDING)
          }
        }
        // Verify bounds ONLY the pre-online silent phase. Once the device has reported
        // itself online, binding is cloud-side and may take arbitrarily long — exactly as
        // reconnect/claim handle it — so the overall CLOUD_WINDOW stays the sole deadline.
        if (verifying && !deviceOnline && verifyDeadline.hasPassedNow()) {
          throw ProvisioningError.BindingNotAccepted()
        }
        // Успешный ответ сбрасывает последнюю ошибку сервера.
        lastServerError = null
      } catch (e: ProvisioningError) {
        // Окончательный результат пробрасывается дальше.
        throw e
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // Request failures do not stop polling. The latest one is kept so a timeout can report it
        // instead of CloudTimeout.
        lastServerError = e
      }

      repeat(SESSION_POLL_STEPS) {
        // Once a device failure is recorded, the remaining waits are skipped, so the next loop
        // round throws DeviceFailed within one 200 ms step.
        if (deviceFailure != null) return@repeat
        delay(SESSION_POLL_STEP)
      }
    }
    // When the loop ended because of cancellation, this throws the cancellation instead of a
    // timeout.
    currentCoroutineContext().ensureActive()
    throw lastServerError ?: ProvisioningError.CloudTimeout()
  }

  /**
   * Checks every 300 ms for up to 90 seconds, which is about 300 checks.
   */
  private suspend fun waitForWifi() {
    val deadline = timeSource.markNow().plus(WIFI_WINDOW)
    while (currentCoroutineContext().isActive && deadline.hasNotPassedNow()) {
      deviceFailure?.let { throw ProvisioningError.DeviceFailed(it) }
      if (deviceJoinedWifi) return
      delay(WIFI_POLL)
    }
    currentCoroutineContext().ensureActive()
    throw ProvisioningError.WifiTimeout()
  }

  /**
   * Применяет статус устройства, если он относится к текущей попытке отправки.
   */
  internal fun apply(status: DeviceStatus, attempt: Int) {
    // Statuses from a stale attempt are dropped before any field is touched.
    if (attempt != sendAttempt) return
    if (status.code == "wifi_connected") deviceJoinedWifi = true
    // `wifi_locked` во время отправки закрывает добавление Wi-Fi.
    if (status.code == "wifi_locked" && sendInFlight) {
      addWifiClosed = true
      // The BLE link is closed right away, so the running send fails and its handler offers a
      // resend.
      ble.disconnect()
    }
    if (status.code == "account_confirm") {
      // Устройство ждёт подтверждения владельцем.
      _ownerConfirmationDeadline.value = timeSource.markNow().plus(ownerConfirmationWindow)
      showStatus(DeviceTextKey.AWAITING_OWNER_CONFIRMATION)
      _statusDetail.value = DeviceText.Localized(DeviceTextKey.PROVISION_CONFIRM_ON_DEVICE)
      // This early return keeps the general status mapping below from replacing the confirmation
      // text.
      return
    }
    status.accountRefusal?.let { refusal ->
      _ownerConfirmationDeadline.value = null
      if (refusal == AccountRefusal.SetupClosed) addWifiClosed = true
      if (refusal == AccountRefusal.OwnerNotConfirmed) _ownerDidNotConfirm.value = true
      // Отказ устройства становится ошибкой текущей отправки.
      val text = message(refusal, _selectedDevice.value?.name ?: "nexora")
      showStatus(
        when (status.code) {
          "account_rejected" -> DeviceTextKey.DEVICE_REJECTED_BINDING
          else -> DeviceTextKey.CLOUD_BINDING_INCOMPLETE
        }
      )
      _statusDetail.value = text
      deviceFailure = text
      return
    }
    // Codes missing from `statusTexts` show the generic processing text.
    _statusText.value = DeviceText.Localized(
      statusTexts[status.code] ?: DeviceTextKey.STATUS_PROCESSING
    )
    // Wi-Fi failures show the text formatted from `wifiFailure`; for other codes the device detail
    // is shown. An empty result clears the detail.
    _statusDetail.value = when (status.code) {
      "wifi_failed", "wifi_locked" -> wifiFailureText(status)
      else -> status.detail
    }.takeIf { it.isNotEmpty() }?.let { DeviceText.Plain(it) }
    // For `account_failed` the device's detail is used when it is not empty, otherwise the status
    // text; for the Wi-Fi codes the formatted Wi-Fi failure text is used. `wifi_locked` records a
    // failure here even when no send is in flight.
    if (status.code in deviceFailureCodes) deviceFailure =
      if (status.code == "account_failed") status.detail.takeIf(String::isNotEmpty)
        ?.let { DeviceText.Plain(it) } ?: _statusText.value
      else DeviceText.Plain(wifiFailureText(status))
  }

  /**
   * The failure is formatted through `errorText` like any other BleError, so it matches the text
   * shown for transport errors.
   */
  private fun wifiFailureText(status: DeviceStatus): String =
    errorText.of(BleError.WifiJoinFailed(status.wifiFailure))

  private fun ensureAuthenticated(): Boolean {
    if (!auth.isAuthenticated) {
      fail(ProvisioningError.LoginRequired())
      return false
    }
    return true
  }

  /**
   * FAILED also clears the owner deadline through `setPhase`; the same text goes to both
   * `lastError` and the status detail.
   */
  internal fun fail(error: Throwable) {
    setPhase(Phase.FAILED)
    val text = deviceText(error, errorText)
    _lastError.value = text
    showStatus(DeviceTextKey.PROVISIONING_INCOMPLETE)
    _statusDetail.value = text
  }

  public companion object {
    /**
     * Internal, so scanning code elsewhere in the module can use the same scan length.
     */
    internal val SCAN_DURATION = 7.toDuration(DurationUnit.SECONDS)
    private val CLOUD_WINDOW = 120.toDuration(DurationUnit.SECONDS)
    private val WIFI_WINDOW = 90.toDuration(DurationUnit.SECONDS)
    private val WIFI_POLL = 300.toDuration(DurationUnit.MILLISECONDS)
    private val SESSION_POLL_STEP = 200.toDuration(DurationUnit.MILLISECONDS)
    /**
     * Together with SESSION_POLL_STEP this sets the 2-second pause between session requests.
     */
    private const val SESSION_POLL_STEPS = 10
    /**
     * A status code in this set records a device failure, and the waiting loops then stop with
     * DeviceFailed.
     */
    private val deviceFailureCodes = setOf(
      "wifi_failed",
      "account_failed",
      "wifi_locked",
    )
    private val statusTexts = mapOf(
      "phone_connected" to DeviceTextKey.STATUS_PHONE_CONNECTED,
      "account_received" to DeviceTextKey.STATUS_ACCOUNT_RECEIVED,
      "account_checking" to DeviceTextKey.STATUS_ACCOUNT_CHECKING,
      "config_received" to DeviceTextKey.STATUS_CONFIG_RECEIVED,
      "wifi_connecting" to DeviceTextKey.STATUS_WIFI_CONNECTING,
      "wifi_connected" to DeviceTextKey.STATUS_WIFI_CONNECTED,
      "account_failed" to DeviceTextKey.STATUS_ACCOUNT_FAILED,
      "wifi_failed" to DeviceTextKey.STATUS_WIFI_FAILED,
      "wifi_locked" to DeviceTextKey.STATUS_WIFI_LOCKED,
    )

    /**
     * SetupClosed reuses the AddWifiClosed error text with the device name; every other refusal
     * maps to a fixed localized key.
     */
    internal fun message(refusal: AccountRefusal, deviceName: String): DeviceText =
      when (refusal) {
        AccountRefusal.SetupClosed -> ProvisioningError.AddWifiClosed(deviceName).text
        AccountRefusal.OwnedByAnotherAccount -> DeviceText.Localized(DeviceTextKey.PROVISION_OWNER_REQUIRED)
        AccountRefusal.ServerUnreachable -> DeviceText.Localized(DeviceTextKey.PROVISION_REFUSED_SERVER_UNREACHABLE)
        AccountRefusal.DeviceBusy -> DeviceText.Localized(DeviceTextKey.PROVISION_REFUSED_DEVICE_BUSY)
        AccountRefusal.ReleasePending -> DeviceText.Localized(DeviceTextKey.PROVISION_REFUSED_RELEASE_PENDING)
        AccountRefusal.SessionInvalid -> DeviceText.Localized(DeviceTextKey.PROVISION_REFUSED_SESSION_INVALID)
        AccountRefusal.OwnerNotConfirmed -> DeviceText.Localized(DeviceTextKey.PROVISION_REFUSED_OWNER_NOT_CONFIRMED)
        AccountRefusal.BindingRefused -> DeviceText.Localized(DeviceTextKey.PROVISION_REFUSED_BINDING_REFUSED)
        is AccountRefusal.Unavailable -> DeviceText.Localized(DeviceTextKey.PROVISION_REFUSED_UNAVAILABLE)
      }

    /**
     * Delegates to the BLE contract so that a send failure can be recognised as a locked refusal
     * even when `apply` did not set `addWifiClosed`.
     */
    internal fun isLockedRefusal(error: Throwable): Boolean =
      BleTransportContract.isLockedRefusal(error)
  }
}
