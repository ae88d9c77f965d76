/*
 * Maps each channel's wire code to a label and a path prefix, and derives capability flags and a
 * file limit from the constant itself.
 */
package pro.teldalio.android.data

enum class Channel(val code: String, val label: String, val prefix: String) {
    WZ("wz", "WhatsApp", "api"),
    TG("tg", "Telegram", "tapi"),
    MAX("max", "MAX", "maxapi"),
    TGBOT("tgbot", "Telegram Bot", "tgbotapi"),
    MAXBOT("maxbot", "MAX Bot", "maxbotapi"),
    VK("vk", "VK", "vkapi"),
    INSTA("insta", "Instagram", "instapi"),
    AV("av", "Avito", "avito"),
    WABA("waba", "WABA", "wabaapi"),
    CHAT("chat", "Чат сайта", "chatapi"),
    HH("hh", "HeadHunter", "hh"),
    EMAIL("email", "Email", "emailapi"),
    UNKNOWN("unknown", "Другой канал", "");

    val shared: Boolean get() = this == WZ || this == TG || this == MAX
    val modify: Boolean get() = this != HH && this != EMAIL && this != UNKNOWN
    val voice: Boolean get() = this != HH && this != EMAIL && this != UNKNOWN
    val multi: Boolean get() = this == WZ || this == TG || this == MAX || this == MAXBOT || this == EMAIL
    /**
     * MAX and MAXBOT are effectively unlimited, while unlisted channels such as VK or AV allow one
     * file.
     */
    val maxFiles: Int get() = when (this) { WZ -> 30; TG -> 10; EMAIL -> 20; MAX, MAXBOT -> Int.MAX_VALUE; else -> 1 }

    companion object {
        /**
         * Unrecognised codes fall back to UNKNOWN, whose prefix is empty and whose modify and
         * voice flags are false.
         */
        fun of(code: String): Channel = entries.firstOrNull { it.code == code } ?: UNKNOWN
    }
}
