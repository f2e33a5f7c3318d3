// Stand-in for the app's HTTP backend: /api/auth (accounts, email codes, passwords, bearer tokens).
// Mail can't be had here: a code is printed to stdout and read by tests through
// BackendStandIn.lastEmailCode.
package ai.ralvolia.stubs.backend

import java.time.Duration

private const val CODE_TTL_SECONDS = 600L
private const val CODE_RESEND_SECONDS = 30L
private const val CODE_ATTEMPTS = 5

fun userJson(a: Account) = obj("id" to a.id, "email" to a.email, "displayName" to a.displayName)

fun accountJson(a: Account) = obj(
    "user" to userJson(a),
    "hasPassword" to (a.passwordHash != null),
    "hasApple" to false,
    "hasWechat" to false,
    "hasPhone" to false,
    "hasEmail" to true,
    "emailVerified" to a.emailVerified,
)

internal fun authRoutes(r: Routes) {
    val s = BackendStandIn.state

    fun emailOf(call: Call): String {
        val email = call.json().required("email").trim().lowercase()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) badRequest("not an email address")
        return email
    }

    fun checkPassword(password: String?) {
        if (password == null || password.length < 8) badRequest("the password needs at least 8 characters")
    }

    // A code is good once, for its scene, within its time and attempts.
    fun useCode(email: String, scene: String, code: String) {
        val sent = s.emailCodes[email] ?: fail(400, "invalid_code", "no code was sent to this address")
        if (Duration.between(sent.sentAt, now()).seconds > CODE_TTL_SECONDS) fail(400, "code_expired", "the code has expired")
        if (sent.attempts >= CODE_ATTEMPTS) fail(429, "too_many_attempts", "too many wrong codes, ask for a new one")
        if (sent.scene != scene || sent.code != code.trim()) {
            sent.attempts++
            fail(400, "invalid_code", "the code is not right")
        }
        s.emailCodes.remove(email)
    }

    fun signedIn(account: Account, isNewUser: Boolean? = null) =
        obj("token" to s.issueToken(account), "user" to userJson(account), "isNewUser" to isNewUser)

    r.post("/api/auth/register", auth = false) { call ->
        val body = call.json()
        val email = emailOf(call)
        checkPassword(body.str("password"))
        if (s.accounts[email]?.passwordHash != null) fail(409, "email_in_use", "this address already has an account")
        val account = s.account(email)
        account.passwordHash = s.hash(body.str("password")!!, account.salt)
        body.str("displayName")?.takeIf { it.isNotBlank() }?.let { account.displayName = it }
        signedIn(account, isNewUser = true)
    }

    r.post("/api/auth/login", auth = false) { call ->
        val email = emailOf(call)
        val account = s.accounts[email]
        if (account?.passwordHash == null || account.passwordHash != s.hash(call.json().str("password").orEmpty(), account.salt)) {
            fail(401, "invalid_credentials", "wrong email or password")
        }
        signedIn(account)
    }

    r.post("/api/auth/email/send", auth = false) { call ->
        val email = emailOf(call)
        val scene = call.json().str("scene") ?: "login"
        if (scene !in setOf("login", "reset", "bind")) badRequest("unknown scene $scene")
        if (scene == "reset" && s.accounts[email] == null) fail(404, "not_found", "no account with this address")
        s.emailCodes[email]?.let {
            val wait = CODE_RESEND_SECONDS - Duration.between(it.sentAt, now()).seconds
            if (wait > 0) throw ApiFailure(429, "rate_limited", "wait before asking for another code", wait)
        }
        val code = "%06d".format(s.random.nextInt(1_000_000))
        s.emailCodes[email] = EmailCode(scene, code, now())
        println("[backend stand-in] email code for $email ($scene): $code")
        obj("ok" to true, "mock" to true, "message" to "code sent")
    }

    r.post("/api/auth/email/login", auth = false) { call ->
        val body = call.json()
        val email = emailOf(call)
        useCode(email, "login", body.required("code"))
        val isNew = s.accounts[email] == null
        val account = s.account(email)
        account.emailVerified = true
        if (isNew) body.str("displayName")?.takeIf { it.isNotBlank() }?.let { account.displayName = it }
        signedIn(account, isNewUser = isNew)
    }

    r.post("/api/auth/password/reset", auth = false) { call ->
        val body = call.json()
        val email = emailOf(call)
        checkPassword(body.str("password"))
        useCode(email, "reset", body.required("code"))
        val account = s.accounts[email] ?: notFound("account")
        account.passwordHash = s.hash(body.str("password")!!, account.salt)
        s.tokens.entries.removeIf { it.value.account === account }
        signedIn(account)
    }

    r.post("/api/auth/email/bind") { call ->
        val email = emailOf(call)
        val account = call.account
        if (email != account.email && s.accounts.containsKey(email)) fail(409, "email_in_use", "this address already has an account")
        useCode(email, "bind", call.json().required("code"))
        s.accounts.remove(account.email)
        account.email = email
        account.emailVerified = true
        s.accounts[email] = account
        obj("token" to call.token, "user" to userJson(account), "account" to accountJson(account))
    }

    r.post("/api/auth/account/password") { call ->
        val body = call.json()
        val account = call.account
        checkPassword(body.str("password"))
        if (account.passwordHash != null && account.passwordHash != s.hash(body.str("currentPassword").orEmpty(), account.salt)) {
            fail(403, "invalid_credentials", "the current password is not right")
        }
        account.passwordHash = s.hash(body.str("password")!!, account.salt)
        obj("token" to call.token, "user" to userJson(account), "account" to accountJson(account))
    }

    r.post("/api/auth/sessions/revoke") { call ->
        s.tokens.entries.removeIf { it.value.account === call.account }
        obj("token" to s.issueToken(call.account), "user" to userJson(call.account), "account" to accountJson(call.account))
    }

    r.get("/api/auth/me") { call -> obj("user" to userJson(call.account)) }
    r.get("/api/auth/account") { call -> accountJson(call.account) }

    r.patch("/api/auth/account") { call ->
        call.account.displayName = call.json().str("displayName") ?: badRequest("displayName is required")
        accountJson(call.account)
    }

    r.delete("/api/auth/account") { call ->
        if (call.json().str("confirm") != "注销账号") badRequest("the confirmation text is not right")
        if (call.account.devices.isNotEmpty()) fail(409, "devices_bound", "unbind the devices first")
        s.accounts.remove(call.account.email)
        s.tokens.entries.removeIf { it.value.account === call.account }
        obj("ok" to true)
    }

    // Sign in with Apple, phone and SMS can't be had here.
    for (path in listOf("/api/auth/apple/login", "/api/auth/phone/login", "/api/auth/sms/send")) {
        r.post(path, auth = false) { fail(501, "not_supported", "not offered by this server") }
    }
    r.post("/api/auth/apple/bind") { fail(501, "not_supported", "not offered by this server") }

    r.get("/health", auth = false) { obj("status" to "ok") }
}
