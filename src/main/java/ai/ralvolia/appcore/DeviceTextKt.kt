/*
 * Prefers a structured DeviceTextError's text, else wraps errorText's plain string.
 */
@file:JvmName("DeviceTextKt")

package ai.ralvolia.appcore

fun deviceText(error: Throwable, errorText: ErrorText): DeviceText =
    (error as? DeviceTextError)?.text ?: DeviceText.Plain(errorText.of(error))
