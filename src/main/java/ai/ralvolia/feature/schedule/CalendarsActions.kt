/*
 * Gathers every handler for the calendars flow into one immutable value, so UI code can take a
 * single parameter instead of many separate lambdas. Each handler defaults to a no-op, so callers
 * and previews supply only the ones they use.
 */
package ai.ralvolia.feature.schedule

/**
 * Data-class equality compares these lambdas by reference, so an instance built from freshly
 * created lambdas never equals the previous one.
 */
data class CalendarsActions(
    val onBack: () -> Unit = {},
    val onOpenPhoneCalendars: () -> Unit = {},
    val onOpenProvider: (CalendarsStep) -> Unit = {},
    val onManage: () -> Unit = {},
    val onRequestAccess: () -> Unit = {},
    val onCheckAccessAgain: () -> Unit = {},
    val onOpenSettings: () -> Unit = {},
    val onChooseCalendars: () -> Unit = {},
    val onToggleChoice: (String) -> Unit = {},
    val onCheckCalendarsAgain: () -> Unit = {},
    val onReview: () -> Unit = {},
    val onChangeCalendars: () -> Unit = {},
    val onApply: () -> Unit = {},
    val onRemove: () -> Unit = {},
    val onKeepCalendars: () -> Unit = {},
    val onConfirmRemove: () -> Unit = {},
    /** Turns the connection off without the confirmation, when no connected calendar is left. */
    val onDisable: () -> Unit = {},
    val onGoogleConnect: () -> Unit = {},
    val onGoogleDisconnect: () -> Unit = {},
    val onGoogleConfirmDisconnect: (Boolean) -> Unit = {},
    val onGoogleCancelDisconnect: () -> Unit = {},
    val onGoogleChooseCalendars: () -> Unit = {},
    val onGoogleToggleCalendar: (String, Boolean) -> Unit = { _, _ -> },
    val onGoogleRetryCalendars: () -> Unit = {}
)
