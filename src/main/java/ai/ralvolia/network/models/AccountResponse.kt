package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * Account response model: the user plus optional account flags
 * (`hasPassword`, `hasApple`, `hasWechat`, `hasPhone`, `hasEmail`, `emailVerified`).
 */
@Serializable
data class AccountResponse(
    val user: User,
    val hasPassword: Boolean? = null,
    val hasApple: Boolean? = null,
    val hasWechat: Boolean? = null,
    val hasPhone: Boolean? = null,
    val hasEmail: Boolean? = null,
    val emailVerified: Boolean? = null
)
