/*
 * Reports whether an error is a 403 read_only rejection, checking serverMessage on Http errors and
 * code on Server errors.
 */
@file:JvmName("ScheduleApiKt")

package ai.ralvolia.network.endpoints

import ai.ralvolia.network.ApiError

public fun Throwable.isScheduleReadOnly(): Boolean = when (this) {
    is ApiError.Http -> status == 403 && serverMessage == "read_only"
    is ApiError.Server -> status == 403 && code == "read_only"
    else -> false
}
