/*
 * Builds Endpoint values for recording groups and for the group assignment of each recording. Both
 * createGroup and renameGroup send the name wrapped in RecordingGroupName. Routes that put a group
 * id or recording id into the path encode it with ApiPath.encodePathComponent and set redactPath;
 * list and createGroup do neither.
 */
package ai.ralvolia.network.endpoints

import ai.ralvolia.network.ApiPath
import ai.ralvolia.network.Endpoint
import ai.ralvolia.network.HttpMethod
import ai.ralvolia.network.JsonBody
import ai.ralvolia.network.models.RecordingGroupName
import ai.ralvolia.network.models.RecordingOrganizationUpdate

public object RecordingOrganizationApi {
    public fun list(): Endpoint = Endpoint(HttpMethod.GET, "/api/user/recordings/organization")

    public fun createGroup(name: String): Endpoint =
        Endpoint(
            HttpMethod.POST,
            "/api/user/recordings/groups",
            body = JsonBody(RecordingGroupName(name), RecordingGroupName.serializer())
        )

    public fun renameGroup(id: String, name: String): Endpoint =
        Endpoint(
            HttpMethod.PUT,
            "/api/user/recordings/groups/${ApiPath.encodePathComponent(id)}",
            body = JsonBody(RecordingGroupName(name), RecordingGroupName.serializer()),
            redactPath = true
        )

    public fun deleteGroup(id: String): Endpoint =
        Endpoint(
            HttpMethod.DELETE,
            "/api/user/recordings/groups/${ApiPath.encodePathComponent(id)}",
            redactPath = true
        )

    /**
     * Only the recording id goes into the path. The target groupId and the marksMs list travel in
     * the JSON body as RecordingOrganizationUpdate, which is why groupId is not path-encoded.
     */
    public fun update(id: String, groupId: String, marksMs: List<Int>): Endpoint =
        Endpoint(
            HttpMethod.PUT,
            "/api/user/recordings/${ApiPath.encodePathComponent(id)}/organization",
            body = JsonBody(
                RecordingOrganizationUpdate(groupId, marksMs),
                RecordingOrganizationUpdate.serializer()
            ),
            redactPath = true
        )
}
