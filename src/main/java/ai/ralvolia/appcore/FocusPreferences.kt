/*
 * Key-value storage the focus store reads and writes; bool returns a plain Boolean rather than
 * null.
 */
package ai.ralvolia.appcore

interface FocusPreferences {
    fun string(key: String): String?

    fun int(key: String): Int?

    fun bool(key: String): Boolean

    fun setInt(key: String, value: Int)

    fun setBool(key: String, value: Boolean)

    fun remove(key: String)
}
