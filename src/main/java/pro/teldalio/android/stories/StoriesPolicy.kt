/*
 * Holds user-facing story messages and limits profiles to the WZ, TG and MAX channels, keeping
 * only the first profile for each uuid.
 */
package pro.teldalio.android.stories

import pro.teldalio.android.data.Channel
import pro.teldalio.android.data.Profile

internal object StoriesPolicy {
    const val FEED_UNAVAILABLE = "Просмотр историй WhatsApp и Telegram пока недоступен в Teldalio. Можно опубликовать свою историю."
    const val NO_SUPPORTED_PROFILES = "Выберите активный профиль WhatsApp, Telegram или MAX, чтобы работать с историями."

    fun profiles(profiles: List<Profile>): List<Profile> =
        profiles.filter { it.channel in setOf(Channel.WZ, Channel.TG, Channel.MAX) }.distinctBy { it.uuid }
}
