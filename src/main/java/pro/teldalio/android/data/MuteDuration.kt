/*
 * Preset mute lengths with Russian labels; FOREVER uses -1 instead of a duration.
 */
package pro.teldalio.android.data

enum class MuteDuration(val seconds: Long, val title: String) {
    HOUR(3_600L, "На 1 час"),
    THREE_HOURS(10_800L, "На 3 часа"),
    SIX_HOURS(21_600L, "На 6 часов"),
    DAY(86_400L, "На сутки"),
    FOREVER(-1L, "Навсегда")
}
