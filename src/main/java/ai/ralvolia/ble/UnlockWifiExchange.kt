package ai.ralvolia.ble

/**
 * One exchange of Wi-Fi owner unlocking: hands [value] to [manageExchange] over
 * [connection] and returns the device's reply.
 */
internal suspend fun RalvoliaBleService.unlockWifiExchange(
    connection: RalvoliaBleService.Session,
    value: ByteArray,
): ByteArray = manageExchange(connection, value)
