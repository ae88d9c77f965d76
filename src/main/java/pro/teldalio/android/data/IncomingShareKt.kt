/*
 * Filters the rooms a share can go to and checks a room and its payload, returning an error
 * message or null when sending may go ahead.
 */
package pro.teldalio.android.data

/**
 * For duplicate keys the first room is kept, and a blank query keeps every room.
 */
fun shareDestinations(rooms: List<Room>, query: String = ""): List<Room> = rooms.distinctBy { it.key }.filter {
    query.isBlank() || it.name.contains(query.trim(), true) || it.profile.name.contains(query.trim(), true)
}

fun validateIncomingShare(room: Room, files: List<PendingFile>, text: String = ""): String? = when {
    room.deleted || room.blacklisted -> "В этот чат нельзя отправить файлы"
    files.isEmpty() && text.isBlank() -> "Нет текста или файлов для отправки"
    text.length > 100_000 -> "Текст слишком длинный"
    files.any { it.size <= 0L } -> "Не удалось прочитать файл или файл пуст"
    room.channel == Channel.AV && files.any { !it.mime.startsWith("image/") } -> "В Avito можно отправлять только изображения"
    else -> validateFiles(room.channel, files)
}
