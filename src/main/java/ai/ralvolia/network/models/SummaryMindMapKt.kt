package ai.ralvolia.network.models

// Counts Unicode code points rather than UTF-16 chars.
internal fun String.characterCount(): Int = codePointCount(0, length)
