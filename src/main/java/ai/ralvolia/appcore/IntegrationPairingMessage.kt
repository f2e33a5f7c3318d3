/*
 * Error outcomes that IntegrationPairingStore publishes through its errorKey flow.
 */
package ai.ralvolia.appcore

enum class IntegrationPairingMessage {
    Closed,
    WrongServer,
    Invalid,
    SignIn,
    Network,
}
