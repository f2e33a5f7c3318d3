/*
 * Minutes credited by one focus reward, plus a token telling rewards apart.
 */
package ai.ralvolia.feature.focus

data class FocusReward(
    val minutes: Int,
    val token: Int,
)
