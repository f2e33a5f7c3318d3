/*
 * Gathers the drawable resource IDs for the "Mein Profil" screens in one object, so callers can
 * use a short property name instead of the generated R.drawable field.
 */
package ai.ralvolia.feature.profile

/** Drawable icons used by the "Mein Profil" screens. */
object ProfileIcons {
  /**
   * Each property holds a plain Int resource ID, read from the generated R class when the object
   * is first accessed. Pass it to a resource-loading call to get the image, since the value is not
   * a drawable itself.
   */
  val personAdd = R.drawable.profile_ic_person_add
  val drive = R.drawable.profile_ic_drive
  val driveAdd = R.drawable.profile_ic_drive_add
  val driveExclamation = R.drawable.profile_ic_drive_exclamation
  val waveform = R.drawable.profile_ic_waveform
  val wifi = R.drawable.profile_ic_wifi
  val globe = R.drawable.profile_ic_globe
  val clock = R.drawable.profile_ic_clock
  val textCheck = R.drawable.profile_ic_text_check
  val halfCircle = R.drawable.profile_ic_half_circle
  val chart = R.drawable.profile_ic_chart
  val lockShield = R.drawable.profile_ic_lock_shield
  val sun = R.drawable.profile_ic_sun
  val moon = R.drawable.profile_ic_moon
  val mic = R.drawable.profile_ic_mic
  val app = R.drawable.profile_ic_app
  val sealCheck = R.drawable.profile_ic_seal_check
  val qrcodeViewfinder = R.drawable.profile_ic_qrcode_viewfinder
  val keyHorizontal = R.drawable.profile_ic_key_horizontal
  val bellBadge = R.drawable.profile_ic_bell_badge
  val questionCircle = R.drawable.profile_ic_question_circle
  val linkBadgePlus = R.drawable.profile_ic_link_badge_plus
  val xmarkCircle = R.drawable.profile_ic_xmark_circle
  val checkmarkCircle = R.drawable.profile_ic_checkmark_circle
}
