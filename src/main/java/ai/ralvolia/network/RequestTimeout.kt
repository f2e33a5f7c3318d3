package ai.ralvolia.network

import kotlin.time.Duration

/** A per-request timeout. */
data class RequestTimeout(val duration: Duration)
