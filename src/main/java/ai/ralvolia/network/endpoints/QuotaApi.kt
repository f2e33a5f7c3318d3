/*
 * Describes the GET request that reads the user's quota.
 */
package ai.ralvolia.network.endpoints

import ai.ralvolia.network.Endpoint
import ai.ralvolia.network.HttpMethod

object QuotaApi {
    fun get(): Endpoint = Endpoint(method = HttpMethod.GET, path = "/api/user/quota")
}
