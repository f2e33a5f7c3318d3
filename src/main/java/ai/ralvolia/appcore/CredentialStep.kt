package ai.ralvolia.appcore

import ai.ralvolia.bleprotocol.DeviceStatus
import ai.ralvolia.bleprotocol.DiscoveredDevice
import ai.ralvolia.network.models.OnboardingStartResponse
import ai.ralvolia.network.models.User
import kotlin.jvm.internal.Ref

/** Requests the credential bytes for a device status, keeping the onboarding session it reports. */
internal class CredentialStep(
    private val store: DeviceProvisioningStore,
    private val device: DiscoveredDevice,
    private val token: String,
    private val user: User,
    private val session: Ref.ObjectRef<OnboardingStartResponse?>,
) {
    /**
     * Whenever the store reports an onboarding session, it replaces session.element, so the shared
     * reference holds the latest one reported.
     */
    suspend operator fun invoke(status: DeviceStatus?): ByteArray =
        store.credential(status, device, token, user) { session.element = it }
}
