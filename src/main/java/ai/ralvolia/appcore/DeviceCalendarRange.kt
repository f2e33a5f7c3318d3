package ai.ralvolia.appcore

import java.time.Instant

/** The uploaded calendar window: [start] inclusive, [end] exclusive. */
data class DeviceCalendarRange(val start: Instant, val end: Instant)
