package ai.ralvolia.feature.devices

// Invoked from the screen's launched effect when the Wi-Fi settings route appears.
internal fun runDeviceWifiSettingsOnAppear(model: DeviceWifiSettingsModel) = model.onAppear()
