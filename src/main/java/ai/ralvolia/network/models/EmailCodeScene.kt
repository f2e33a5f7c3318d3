/*
 * Lists email-code purposes, each pairing a constant with its lowercase wire string.
 */
package ai.ralvolia.network.models

enum class EmailCodeScene(val wire: String) {
    Login("login"),
    Reset("reset"),
    Bind("bind"),
}
