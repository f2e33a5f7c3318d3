/*
 * Holds the notification channel name and the title and body for each kind of daily check-in
 * reminder, with English and Simplified Chinese tables chosen by locale.
 */
package ai.ralvolia.appcore.platform

import ai.ralvolia.appcore.DailyCheckIn

import java.util.Locale

data class DailyReminderText(
    val channelName: String,
    private val morningTitle: String,
    private val morningBody: String,
    private val eveningTitle: String,
    private val eveningBody: String,
) {
    /**
     * Every kind other than Morning gets the evening text.
     */
    fun title(kind: DailyCheckIn): String = if (kind == DailyCheckIn.Morning) morningTitle else eveningTitle

    fun body(kind: DailyCheckIn): String = if (kind == DailyCheckIn.Morning) morningBody else eveningBody

    companion object {
        // Traditional Chinese has no table of its own and falls back to English.
        fun forLocale(locale: Locale): DailyReminderText = when {
            locale.language != "zh" -> English
            locale.script == "Hant" -> English
            locale.script.isNotEmpty() -> SimplifiedChinese
            locale.country in setOf("TW", "HK", "MO") -> English
            else -> SimplifiedChinese
        }

        /**
         * Reuses the English strings defined on DailyCheckIn.
         */
        val English: DailyReminderText = DailyReminderText(
            channelName = "Daily check-ins",
            morningTitle = DailyCheckIn.Morning.title,
            morningBody = DailyCheckIn.Morning.body,
            eveningTitle = DailyCheckIn.Evening.title,
            eveningBody = DailyCheckIn.Evening.body,
        )

        val SimplifiedChinese: DailyReminderText = DailyReminderText(
            channelName = "每日提醒",
            morningTitle = "晨间计划",
            morningBody = "说出今天想做的事。",
            eveningTitle = "晚间回顾",
            eveningBody = "回顾已完成的待办和新灵感。今天有什么好事？",
        )
    }
}
