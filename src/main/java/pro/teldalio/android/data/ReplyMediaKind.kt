package pro.teldalio.android.data

/**
 * Kind of media carried by a reply, with a display title for each kind.
 */
enum class ReplyMediaKind(val title: String) {
    IMAGE("Изображение"),
    /**
     * Separate plural kind, so several images get a plural title of their own.
     */
    IMAGES("Изображения"),
    VIDEO("Видео"),
    /** Round video message ("кружочек"). */
    ROUND("Кружочек"),
    /** Voice message. */
    VOICE("Голосовое сообщение"),
    /** Audio recording. */
    AUDIO("Аудиозапись"),
    FILE("Файл"),
    FILES("Файлы"),
    ALBUM("Альбом"),
}
