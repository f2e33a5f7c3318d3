package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/** Authentication result carrying a token, the user and an optional account. */
@Serializable
data class AccountAuthResponse(
    val token: String,
    val user: User,
    val account: AccountResponse? = null
) {
    // The token is left out so it never ends up in logs.
    override fun toString(): String = "AccountAuthResponse(user=$user, account=$account)"
}
