/*
 * Builds Endpoint descriptions for the /api/auth routes without sending anything: each function
 * returns a fresh Endpoint holding an HTTP method, a literal path and, when the call has a
 * payload, a JsonBody that pairs a request model with that model's own serializer. The object
 * holds no state, so its functions can be called in any order and each result stands alone.
 * Arguments go into the request models unchanged, except that sendEmailCode sends the scene's wire
 * value rather than the enum itself. Only revokeOtherSessions, me and account carry no body.
 */
package ai.ralvolia.network.endpoints

import ai.ralvolia.network.Endpoint
import ai.ralvolia.network.HttpMethod
import ai.ralvolia.network.JsonBody
import ai.ralvolia.network.models.AppleLoginRequest
import ai.ralvolia.network.models.BindEmailRequest
import ai.ralvolia.network.models.DeleteAccountRequest
import ai.ralvolia.network.models.EmailCodeScene
import ai.ralvolia.network.models.EmailLoginRequest
import ai.ralvolia.network.models.LoginRequest
import ai.ralvolia.network.models.PhoneLoginRequest
import ai.ralvolia.network.models.RegisterRequest
import ai.ralvolia.network.models.ResetPasswordRequest
import ai.ralvolia.network.models.SendEmailCodeRequest
import ai.ralvolia.network.models.SendSmsRequest
import ai.ralvolia.network.models.SetPasswordRequest
import ai.ralvolia.network.models.UpdateProfileRequest

/** 邮箱 + 密码 / 第三方 OAuth / 当前用户：`/api/auth/...`（含 register / login / me / account / Apple）。 */
object AuthApi {
    /**
     * Public call: attachAuth is passed as false, as on every sign-in, code-sending and reset
     * call in this object. The bind, password, session and account calls leave it at Endpoint's
     * default. displayName defaults to an empty string here but to null in emailLogin.
     */
    fun register(email: String, password: String, displayName: String = ""): Endpoint =
        Endpoint(
            method = HttpMethod.POST,
            path = "/api/auth/register",
            body = JsonBody(
                RegisterRequest(email = email, password = password, displayName = displayName),
                RegisterRequest.serializer(),
            ),
            attachAuth = false,
        )

    /**
     * Email and password travel in the JSON body, never in the path. Like register, this passes
     * attachAuth = false.
     */
    fun login(email: String, password: String): Endpoint =
        Endpoint(
            method = HttpMethod.POST,
            path = "/api/auth/login",
            body = JsonBody(LoginRequest(email = email, password = password), LoginRequest.serializer()),
            attachAuth = false,
        )

    /** Sign in with Apple 登录。 */
    fun appleLogin(request: AppleLoginRequest): Endpoint =
        Endpoint(
            method = HttpMethod.POST,
            path = "/api/auth/apple/login",
            body = JsonBody(request, AppleLoginRequest.serializer()),
            attachAuth = false,
        )

    /** 已登录用户绑定 Apple 身份。 */
    fun bindApple(request: AppleLoginRequest): Endpoint =
        Endpoint(
            method = HttpMethod.POST,
            path = "/api/auth/apple/bind",
            body = JsonBody(request, AppleLoginRequest.serializer()),
        )

    /** 手机号 + 短信验证码登录。 */
    fun phoneLogin(phone: String, code: String, displayName: String = ""): Endpoint =
        Endpoint(
            method = HttpMethod.POST,
            path = "/api/auth/phone/login",
            body = JsonBody(
                PhoneLoginRequest(phone = phone, code = code, displayName = displayName),
                PhoneLoginRequest.serializer(),
            ),
            attachAuth = false,
        )

    /** 发送短信验证码，scene 默认 login。 */
    fun sendSms(phone: String, scene: String = "login"): Endpoint =
        Endpoint(
            method = HttpMethod.POST,
            path = "/api/auth/sms/send",
            body = JsonBody(SendSmsRequest(phone = phone, scene = scene), SendSmsRequest.serializer()),
            attachAuth = false,
        )

    /** 发邮箱验证码；[locale] 随请求体发送。 */
    fun sendEmailCode(email: String, scene: EmailCodeScene, locale: String): Endpoint =
        Endpoint(
            method = HttpMethod.POST,
            path = "/api/auth/email/send",
            body = JsonBody(
                SendEmailCodeRequest(email = email, scene = scene.wire, locale = locale),
                SendEmailCodeRequest.serializer(),
            ),
            attachAuth = false,
        )

    /** 邮箱 + 验证码登录。 */
    fun emailLogin(email: String, code: String, displayName: String? = null): Endpoint =
        Endpoint(
            method = HttpMethod.POST,
            path = "/api/auth/email/login",
            body = JsonBody(
                EmailLoginRequest(email = email, code = code, displayName = displayName),
                EmailLoginRequest.serializer(),
            ),
            attachAuth = false,
        )

    /** 绑定邮箱（凭验证码）。 */
    fun bindEmail(email: String, code: String): Endpoint =
        Endpoint(
            method = HttpMethod.POST,
            path = "/api/auth/email/bind",
            body = JsonBody(BindEmailRequest(email = email, code = code), BindEmailRequest.serializer()),
        )

    /** 凭验证码重置密码。 */
    fun resetPassword(email: String, code: String, password: String): Endpoint =
        Endpoint(
            method = HttpMethod.POST,
            path = "/api/auth/password/reset",
            body = JsonBody(
                ResetPasswordRequest(email = email, code = code, password = password),
                ResetPasswordRequest.serializer(),
            ),
            attachAuth = false,
        )

    /** 设置或修改密码；[currentPassword] 可为空。 */
    fun setPassword(email: String, password: String, currentPassword: String? = null): Endpoint =
        Endpoint(
            method = HttpMethod.POST,
            path = "/api/auth/account/password",
            body = JsonBody(
                SetPasswordRequest(email = email, password = password, currentPassword = currentPassword),
                SetPasswordRequest.serializer(),
            ),
        )

    /** 撤销其他会话。 */
    fun revokeOtherSessions(): Endpoint =
        Endpoint(method = HttpMethod.POST, path = "/api/auth/sessions/revoke")

    /**
     * Takes no arguments and sends no body. It leaves attachAuth at Endpoint's default, as the
     * account and session calls do, while the sign-in calls pass false.
     */
    fun me(): Endpoint =
        Endpoint(method = HttpMethod.GET, path = "/api/auth/me")

    /**
     * Shares the path /api/auth/account with updateProfile and deleteAccount, so only the HTTP
     * method (GET, PATCH or DELETE) tells the three apart; a change to this path has to be matched
     * in all three.
     */
    fun account(): Endpoint =
        Endpoint(method = HttpMethod.GET, path = "/api/auth/account")

    /**
     * The body carries only displayName, which is a non-null String with no default here, unlike
     * the nullable value in emailLogin. For example, updateProfile("Ana") gives a PATCH to
     * /api/auth/account whose body is UpdateProfileRequest(displayName = "Ana").
     */
    fun updateProfile(displayName: String): Endpoint =
        Endpoint(
            method = HttpMethod.PATCH,
            path = "/api/auth/account",
            body = JsonBody(UpdateProfileRequest(displayName = displayName), UpdateProfileRequest.serializer()),
        )

    /** 注销账号（confirm 默认 `注销账号`）。 */
    fun deleteAccount(confirm: String = "注销账号"): Endpoint =
        Endpoint(
            method = HttpMethod.DELETE,
            path = "/api/auth/account",
            body = JsonBody(DeleteAccountRequest(confirm = confirm), DeleteAccountRequest.serializer()),
        )
}
