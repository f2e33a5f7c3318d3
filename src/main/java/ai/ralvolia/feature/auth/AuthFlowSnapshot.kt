/*
 * Flattens the auth flow's step stack, email, display name and the two sent codes into a list of
 * plain values, and rebuilds a snapshot from such a list. toList writes the stack as comma-joined
 * step names and each code as its own nested list, and fromList reads the same five positions back
 * in that order, so the two must change together.
 */
package ai.ralvolia.feature.auth

import ai.ralvolia.appcore.SentCode

/**
 * Saveable snapshot of the auth flow's step stack and email-domain state.
 */
internal data class AuthFlowSnapshot(
    val stack: List<AuthFlowState.Step> = listOf(AuthFlowState.Step.Entry),
    val email: String = "",
    val displayName: String = "",
    val loginCode: SentCode? = null,
    val resetCode: SentCode? = null,
) {
    /**
     * An empty stack joins to an empty string, which fromList splits and filters back to an empty
     * stack rather than the Entry default.
     */
    fun toList(): List<Any?> = arrayListOf(
        stack.joinToString(",") { it.name },
        email,
        displayName,
        loginCode?.toList()?.let { ArrayList<Any?>(it) },
        resetCode?.toList()?.let { ArrayList<Any?>(it) },
    )

    companion object {
        /** Restores a snapshot; any malformed input yields the default snapshot. */
        fun fromList(values: List<Any?>): AuthFlowSnapshot = runCatching {
            // Positions are read as 0 stack, 1 email, 2 display name, 3 login code and 4 reset
            // code, and a null at 3 or 4 is passed straight to SentCode.fromList.
            AuthFlowSnapshot(
                stack = (values[0] as String)
                    .split(",").filter { it.isNotEmpty() }
                    .map { AuthFlowState.Step.valueOf(it) },
                email = values[1] as String,
                displayName = values[2] as String,
                loginCode = SentCode.fromList(values[3] as List<Any?>?),
                resetCode = SentCode.fromList(values[4] as List<Any?>?),
            )
        }.getOrDefault(AuthFlowSnapshot())
    }
}
