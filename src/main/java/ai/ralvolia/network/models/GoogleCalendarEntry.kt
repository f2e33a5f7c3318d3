package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * A Google Calendar callers can choose to display.
 */
@Serializable
public data class GoogleCalendarEntry(
    public val id: String,
    public val name: String = "",
    /** Hex color string. */
    public val color: String = "",
    public val primary: Boolean = false,
    public val accessRole: String = "",
    public val readOnly: Boolean = false,
    public val selected: Boolean = false,
) {
    /** True when display-only, either flagged so or by a read-only access role. */
    public val isReadOnly: Boolean get() = readOnly || accessRole == ROLE_READER || accessRole == ROLE_FREE_BUSY_READER

    /** The [color] parsed to an ARGB Int, or null. */
    public val argb: Int? get() = parseHexColor(color)

    /**
     * Only reader and freeBusyReader feed isReadOnly, matched exactly and case-sensitively; owner,
     * writer or any other role leaves it to the readOnly flag.
     */
    public companion object {
        public const val ROLE_OWNER: String = "owner"
        public const val ROLE_WRITER: String = "writer"
        public const val ROLE_READER: String = "reader"
        public const val ROLE_FREE_BUSY_READER: String = "freeBusyReader"
    }
}
