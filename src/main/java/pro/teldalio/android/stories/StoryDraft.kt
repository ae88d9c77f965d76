/*
 * Holds a story being composed and checks it against the target profile's channel before it is
 * published. validate stops at the first rule that fails and throws IllegalArgumentException with
 * a user-facing message, so callers must catch it.
 */
package pro.teldalio.android.stories

import java.net.URI
import pro.teldalio.android.data.Channel
import pro.teldalio.android.data.Profile
import pro.teldalio.android.data.safeHttp

data class StoryDraft(val url: String = "", val caption: String = "", val audience: Int = 2, val maxVideo: Boolean = false, val videoDurationSeconds: Int = 0) {
    /**
     * Counts as video when flagged, or when the URL path ends in .mp4 in any letter case; a URL
     * that can't be parsed counts as not video.
     */
    fun isMaxVideo(): Boolean = maxVideo || runCatching { URI(url.trim()).path.endsWith(".mp4", true) }.getOrDefault(false)
    fun validate(profile: Profile) {
        require(profile.uuid.isNotBlank()) { "Выберите профиль для публикации" }
        require(profile.channel in setOf(Channel.WZ, Channel.TG, Channel.MAX)) { "Истории доступны для WhatsApp, Telegram и MAX" }
        require(url.isNotBlank() || caption.isNotBlank()) { "Добавьте текст или ссылку на медиа" }
        // MAX needs a URL and no caption, audience 1 or 2, and a positive duration for video; a
        // .mp4 link with duration 0 fails.
        if (profile.channel == Channel.MAX) { require(url.isNotBlank()) { "Для MAX нужна публичная ссылка на фото или видео" }; require(caption.isBlank()) { "MAX не поддерживает текст или подпись для истории" }; require(audience in setOf(1, 2)) { "Выберите аудиторию MAX" }; require(!isMaxVideo() || videoDurationSeconds > 0) { "Укажите длительность видео в секундах" } }
        if (profile.channel == Channel.TG) require(url.isNotBlank()) { "Для Telegram нужна публичная ссылка на фото JPEG или PNG" }
        if (url.isNotBlank()) {
            require(safeHttp(url.trim())) { "Введите публичную HTTP или HTTPS ссылку без логина и пароля" }
            // Takes the lowercased text after the path's last dot; a dotless path such as /img
            // yields the whole path, which fails the Telegram check.
            val extension = runCatching { URI(url.trim()).path.substringAfterLast('.').lowercase() }.getOrDefault("")
            if (profile.channel == Channel.TG) require(extension in setOf("jpg", "jpeg", "png")) { "Для Telegram поддерживаются ссылки на JPEG и PNG" }
        }
    }
}
