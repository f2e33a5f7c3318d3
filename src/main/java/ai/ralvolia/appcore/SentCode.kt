package ai.ralvolia.appcore

/**
 * toList and fromList must keep the same field order and types.
 */
public data class SentCode(
    val email: String,
    val sentAt: Long,
    val resendAt: Long,
    val refused: Boolean = false,
) {

    // Whole seconds until resend unlocks, rounded up so a code just sent reads 60.
    public fun resendSeconds(now: Long): Int {
        // Clamped so a resendAt already past reads 0, never negative.
        val remaining = (resendAt - now).coerceAtLeast(0)
        // Ceiling division: 1 ms left reads 1, and 60000 ms reads 60.
        return ((remaining + 999) / 1000).toInt()
    }

    // Expired ten minutes after sending, or once refused.
    public fun isExpired(now: Long): Boolean = refused || now - sentAt >= LIFETIME_MILLIS

    // Running while the resend timer counts down or the code has not expired.
    public fun isRunning(now: Long): Boolean = resendSeconds(now) > 0 || !isExpired(now)

    // Restarts the resend timer so it unlocks `seconds` from now.
    public fun waiting(seconds: Int, now: Long): SentCode =
        copy(resendAt = now + seconds * 1000L)

    /**
     * The order is email, sentAt, resendAt, refused, because fromList reads by index.
     */
    public fun toList(): List<Any?> = listOf(email, sentAt, resendAt, refused)

    public companion object {

        // Ten minutes: the window in which a code will still be redeemed.
        public const val LIFETIME_MILLIS: Long = 600_000

        // Sixty seconds before another code may be asked for.
        public const val RESEND_SECONDS: Int = 60

        // Error codes after which a sent code can no longer be used.
        public val DEAD_CODES: Set<String> = setOf("code_expired", "too_many_attempts")

        // A code just sent: the resend timer starts now.
        public fun sent(email: String, now: Long): SentCode =
            SentCode(email, sentAt = now, resendAt = now + RESEND_SECONDS * 1000L)

        // Rebuilds a code from its toList() form; anything unreadable yields null.
        public fun fromList(values: List<Any?>?): SentCode? {
            return try {
                // A null list, too few items or a wrong type all throw and land in the catch.
                SentCode(values!![0] as String, values[1] as Long, values[2] as Long, values[3] as Boolean)
            } catch (error: Throwable) {
                null
            }
        }
    }
}
