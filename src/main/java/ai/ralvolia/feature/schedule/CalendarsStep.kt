/*
 * Names the screens of the calendars flow, one value per step.
 */
package ai.ralvolia.feature.schedule

enum class CalendarsStep { Home, Permission, Select, Review, Google, GoogleCalendars }
