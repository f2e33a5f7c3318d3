package ai.ralvolia.appcore

import ai.ralvolia.database.KeyValueStore
import ai.ralvolia.network.ApiClient
import ai.ralvolia.network.apiJson
import ai.ralvolia.network.endpoints.AuthApi
import ai.ralvolia.network.models.AccountAuthResponse
import ai.ralvolia.network.models.AccountResponse
import ai.ralvolia.network.models.AuthResponse
import ai.ralvolia.network.models.EmailCodeScene
import ai.ralvolia.network.models.OkResponse
import ai.ralvolia.network.models.SendCodeResponse
import ai.ralvolia.network.models.User

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The auth lifecycle, end to end: bootstrap from the stored session, login /
 * register / email-code / password-reset, account refresh, and sign-out. It
 * consumes the `AuthApi` builders through the `ApiClient` and owns the session
 * state (account, user, phase) it exposes.
 *
 * An unauthorized response reported by the token store clears the session
 * (`handleUnauthorized`) once no bearer token remains.
 */
class AuthSession(
    private val api: ApiClient,
    internal val tokenStore: TokenStore,
    private val keyValue: KeyValueStore,
    private val scope: CoroutineScope,
) {
    enum class Phase { Loading, Guest, Authenticated }

    enum class SignInMethod(val stored: String) {
        Code("code"), Password("password");

        companion object {
            /**
             * A null or unrecognised stored value yields null, so no method is led with.
             */
            fun from(stored: String?): SignInMethod? = entries.firstOrNull { it.stored == stored }
        }
    }

    /** Fires on every account transition (sign-out `old→null`, switch A→B,
        restore null→A) so the app scopes its caches to the live account. */
    var onAccountTransition: ((previous: String?, next: String?) -> Unit)? = null
    /** Fires with the deleted id so the app can drop its cache and library state. */
    var onAccountDeletion: ((deletedUserId: String) -> Unit)? = null

    private val _phase = MutableStateFlow(Phase.Loading)
    val phase: StateFlow<Phase> = _phase.asStateFlow()

    private val _user = MutableStateFlow<User?>(null)
    val user: StateFlow<User?> = _user.asStateFlow()

    private val _account = MutableStateFlow<AccountResponse?>(null)
    val account: StateFlow<AccountResponse?> = _account.asStateFlow()

    /** Prefill for the login form. */
    private val _rememberedEmail = MutableStateFlow("")
    val rememberedEmail: StateFlow<String> = _rememberedEmail.asStateFlow()

    /** Which method signed the user in last, so the chooser can lead with it. */
    private val _lastSignInMethod = MutableStateFlow<SignInMethod?>(null)
    val lastSignInMethod: StateFlow<SignInMethod?> = _lastSignInMethod.asStateFlow()

    /**
     * This is a snapshot of the phase. Collect `phase` to follow changes.
     */
    val isAuthenticated: Boolean get() = _phase.value == Phase.Authenticated

    /** Serialises the cache writes. */
    private val cacheWrites = Mutex()

    /** When the token store reports an unauthorized response, clear the
        session on the session scope if no bearer token is left. */
    init {
        tokenStore.onUnauthorized = {
            scope.launch {
                // The callback is not a suspend function, so the check runs on the session scope.
                // If the token store already holds a fresh bearer token when it runs, the session
                // stays as it is.
                if (tokenStore.bearerToken == null) handleUnauthorized()
            }
        }
    }

    /** Hydrate from the stored session + cached profile, then verify with the
        server. */
    suspend fun bootstrap() {
        _user.value = loadCachedUser()
        // A failed read leaves the prefill as "", not as an error.
        _rememberedEmail.value = runCatching {
            keyValue.string(KeyValueStore.Key.REMEMBERED_EMAIL)
        }.getOrNull().orEmpty()
        _lastSignInMethod.value = SignInMethod.from(
            runCatching { keyValue.string(KeyValueStore.Key.LAST_SIGN_IN_METHOD) }.getOrNull()
        )
        // An empty token counts as no session, the same as null.
        if (tokenStore.bearerToken.isNullOrEmpty()) {
            // No session: scrub any stale cached user before presenting the
            // guest state.
            clearLocal()
            _phase.value = Phase.Guest
            return
        }
        _phase.value = Phase.Authenticated
        // Scope caches to the cached account, if any, before the refresh.
        _user.value?.id?.let { onAccountTransition?.invoke(null, it) }
        refreshAccount()
    }

    suspend fun loginWithEmail(email: String, password: String) {
        val trimmed = email.trim()
        val response = api.send(AuthApi.login(trimmed, password), AuthResponse.serializer())
        apply(response.token, response.user)
        // The email returned by the server wins over the typed one. The typed one is kept only
        // when the server gives none.
        rememberEmail(response.user.email ?: trimmed)
        rememberMethod(SignInMethod.Password)
    }

    suspend fun register(email: String, password: String, displayName: String = "") {
        val trimmed = email.trim()
        val response = api.send(AuthApi.register(trimmed, password, displayName), AuthResponse.serializer())
        apply(response.token, response.user)
        // Registering updates the remembered email but leaves the last sign-in method unchanged.
        rememberEmail(response.user.email ?: trimmed)
    }

    suspend fun sendEmailCode(email: String, scene: EmailCodeScene, locale: String) {
        api.send(AuthApi.sendEmailCode(email.trim(), scene, locale), SendCodeResponse.serializer())
    }

    /** Email-code sign-in / sign-up; returns whether this created a new
        account. */
    suspend fun loginWithEmailCode(email: String, code: String, displayName: String? = null): Boolean {
        val trimmed = email.trim()
        // A blank display name is sent as null, not as "".
        val name = displayName?.trim()?.takeIf { it.isNotEmpty() }
        val response = api.send(AuthApi.emailLogin(trimmed, code.trim(), displayName = name), AuthResponse.serializer())
        apply(response.token, response.user)
        rememberEmail(response.user.email ?: trimmed)
        rememberMethod(SignInMethod.Code)
        // A missing flag is treated as an existing account.
        return response.isNewUser ?: false
    }

    /** Verifies the reset code and signs in on the new password. */
    suspend fun resetPassword(email: String, code: String, password: String) {
        val trimmed = email.trim()
        val response = api.send(
            AuthApi.resetPassword(trimmed, code.trim(), password),
            AuthResponse.serializer(),
        )
        apply(response.token, response.user)
        rememberEmail(response.user.email ?: trimmed)
        rememberMethod(SignInMethod.Password)
    }

    suspend fun setPassword(password: String, currentPassword: String? = null) {
        // Prefer the loaded account's email; fall back to the cached user when
        // the account hasn't loaded yet.
        val email = _account.value?.user?.email ?: _user.value?.email
        // This throws IllegalStateException before any request is made.
        if (email.isNullOrBlank()) error("The account has no email")
        val response = api.send(
            AuthApi.setPassword(email, password, currentPassword?.takeIf { it.isNotEmpty() }),
            AccountAuthResponse.serializer(),
        )
        applyAccount(response)
    }

    suspend fun updateDisplayName(displayName: String) {
        val response = api.send(AuthApi.updateProfile(displayName.trim()), AccountResponse.serializer())
        // A sign-out while the request was in flight must win: don't resurrect
        // account state for a session that is gone.
        if (_phase.value != Phase.Authenticated) return
        _account.value = response
        transition(response.user)
        cacheUser(response.user)
    }

    suspend fun verifyEmail(code: String) {
        // Same email source as setPassword: the loaded account, else the cached user.
        val email = _account.value?.user?.email ?: _user.value?.email
        if (email.isNullOrBlank()) error("The account has no email")
        val response = api.send(AuthApi.bindEmail(email, code.trim()), AccountAuthResponse.serializer())
        applyAccount(response)
    }

    /** Revokes every other sign-in and applies the reissued token and account
        for this device. */
    suspend fun revokeOtherSessions() {
        val response = api.send(AuthApi.revokeOtherSessions(), AccountAuthResponse.serializer())
        applyAccount(response)
    }

    suspend fun refreshAccount() {
        try {
            val response = api.send(AuthApi.account(), AccountResponse.serializer())
            // A sign-out while the request was in flight must win.
            if (_phase.value != Phase.Authenticated) return
            _account.value = response
            transition(response.user)
            cacheUser(response.user)
        } catch (e: CancellationException) {
            // Cancellation must propagate rather than be swallowed below.
            throw e
        } catch (_: Exception) {
            // Offline or server errors keep the cached account.
        }
    }

    suspend fun signOut() {
        // Drop the token first, then clear local state.
        tokenStore.setToken(null)
        clearLocal()
        _phase.value = Phase.Guest
    }

    suspend fun deleteAccount() {
        // Read the id before `signOut` clears `_user`. If `send` throws, neither the deletion hook
        // nor sign-out runs.
        val deletedId = _user.value?.id
        api.send(AuthApi.deleteAccount(), OkResponse.serializer())
        // The deletion hook fires before `signOut`, whose `clearLocal` then fires the id→null
        // transition.
        deletedId?.let { onAccountDeletion?.invoke(it) }
        signOut()
    }

    // ---- internals

    /** Clears the local session after the server rejected the token. */
    internal suspend fun handleUnauthorized() {
        clearLocal()
        _phase.value = Phase.Guest
    }

    // Set the token and state first, then persist the user.
    private suspend fun apply(token: String?, user: User) {
        // The token is set before the phase turns Authenticated, so observers of the phase find it
        // in place. Unlike `applyAccount`, this applies whatever the current phase is.
        tokenStore.setToken(token)
        transition(user)
        _phase.value = Phase.Authenticated
        cacheUser(user)
    }

    private suspend fun applyAccount(response: AccountAuthResponse) {
        // Only accept if still authenticated (a sign-out mid-flight must land).
        if (_phase.value != Phase.Authenticated) return
        tokenStore.setToken(response.token)
        // Without an account in the response, keep the held one with the fresh user.
        val account = response.account ?: _account.value?.copy(user = response.user)
        _account.value = account
        transition(response.user)
        cacheUser(response.user)
    }

    private suspend fun clearLocal() {
        val previous = _user.value?.id
        _user.value = null
        _account.value = null
        // This fires even when no user was held, so a guest bootstrap reports null→null.
        onAccountTransition?.invoke(previous, null)
        writeCache(KeyValueStore.Key.CURRENT_USER, null)
    }

    /** Set the current account and fire the scoping hook on a real change. */
    private fun transition(newUser: User) {
        val previous = _user.value?.id
        _user.value = newUser
        // Updating the same account, such as a renamed profile, does not fire the hook.
        if (previous != newUser.id) onAccountTransition?.invoke(previous, newUser.id)
    }

    private suspend fun cacheUser(user: User) {
        writeCache(KeyValueStore.Key.CURRENT_USER, apiJson.encodeToString(User.serializer(), user))
    }

    private suspend fun rememberEmail(email: String) {
        val value = email.trim()
        // A blank email is not stored, and the previous prefill is kept.
        if (value.isEmpty()) return
        _rememberedEmail.value = value
        writeCache(KeyValueStore.Key.REMEMBERED_EMAIL, value)
    }

    private suspend fun rememberMethod(method: SignInMethod) {
        _lastSignInMethod.value = method
        writeCache(KeyValueStore.Key.LAST_SIGN_IN_METHOD, method.stored)
    }

    private suspend fun writeCache(key: KeyValueStore.Key, value: String?) {
        // Only one cache write runs at a time, so writes from overlapping calls do not interleave.
        cacheWrites.withLock {
            // A failed write is ignored; cancellation still propagates.
            runCatching { keyValue.set(key, value) }
                .exceptionOrNull()
                ?.let { if (it is CancellationException) throw it }
        }
    }

    private suspend fun loadCachedUser(): User? {
        val raw = runCatching { keyValue.string(KeyValueStore.Key.CURRENT_USER) }.getOrNull() ?: return null
        // A corrupt or incompatible cached profile yields null rather than failing bootstrap.
        return runCatching { apiJson.decodeFromString(User.serializer(), raw) }.getOrNull()
    }
}
