package pro.teldalio.android.ui

import pro.teldalio.android.data.Message

/**
 * Индекс «alias → сообщение».
 *
 * Индексируем каждый алиас в порядке прихода. putIfAbsent: если один алиас попал
 * под два сообщения, побеждает первое сообщение в переданном порядке.
 */
fun messageAliasIndex(messages: List<Message>): Map<String, Message> = buildMap {
    for (m in messages) {
        // A message with no aliases adds no entries, and an empty list yields an empty map.
        for (a in m.aliases) putIfAbsent(a, m)
    }
}
