/*
 * Maps errors to text; Message uses message, else toString().
 */
package ai.ralvolia.appcore

fun interface ErrorText {
    fun of(error: Throwable): String

    companion object {
        val Message = ErrorText { it.message ?: it.toString() }
    }
}
