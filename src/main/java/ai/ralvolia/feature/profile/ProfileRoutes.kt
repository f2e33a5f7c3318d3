package ai.ralvolia.feature.profile

/**
 * Navigation routes for the "Mein Profil" tree. Every sub-screen except [INTEGRATION_PAIRING] is
 * reached by **pushing** a full-screen route; the integration-pairing flow is presented as a
 * **bottom sheet**.
 */
internal object ProfileRoutes {
  /**
   * The other routes repeat this prefix as literals rather than building on it, so renaming it
   * means editing each one.
   */
  const val ROOT = "profile"

  // Settings sub-screens (pushed).
  const val ACCOUNT = "profile/account"
  const val TIME_ZONE = "profile/time-zone"
  const val APPEARANCE = "profile/appearance"
  const val NOTIFICATIONS = "profile/notifications"
  const val LANGUAGE = "profile/language"
  const val PRIVACY = "profile/privacy"
  const val DEVICE_RECORDINGS = "profile/device-recordings"
  const val QUOTA = "profile/quota"
  const val ABOUT = "profile/about"

  // Account deep stack (pushed).
  const val SECURITY = "profile/account/security"
  /**
   * Password and verify-email nest under security, so the paths follow the push order: account,
   * then security, then these screens.
   */
  const val PASSWORD = "profile/account/security/password"
  const val VERIFY_EMAIL = "profile/account/security/verify-email"

  // Integration pairing — presented as a bottom sheet, not a pushed route.
  const val INTEGRATION_PAIRING = "profile/integration-pairing"

  /** Routes presented as bottom sheets rather than pushed screens. */
  val sheets: Set<String> = setOf(INTEGRATION_PAIRING)
}
