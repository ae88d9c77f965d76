/*
 * Loads emoji entries from a bundled JSON asset and answers picker queries by search terms,
 * category or a recents list. The lookup map resolves both base values and variant strings to
 * entries, while search keeps one normalized text per base value.
 */
package pro.teldalio.android.data

import android.content.Context

class ComposerEmojiCatalog(val items: List<ComposerEmoji>) {
    private val lookup = buildMap {
        items.forEach { emoji ->
            put(emoji.value, emoji)
            // Each variant maps to a copy with the variant as its value and no variants, so a
            // recent variant still resolves.
            emoji.variants.forEach { variant ->
                put(variant, emoji.copy(value = variant, variants = emptyList()))
            }
        }
    }
    private val search = items.associate { it.value to normalized("${it.value} ${it.name} ${it.keywords}") }

    // Category -1 stands for the recently used emoji.
    fun filtered(category: Int, query: String, recents: List<String>): List<ComposerEmoji> {
        val terms = normalized(query.trim()).split(' ').filter(String::isNotEmpty)
        // A non-empty query overrides both category and recents, and every term must occur in the
        // entry's normalized text, so "red heart" needs both words.
        if (terms.isNotEmpty()) return items.filter { emoji -> terms.all { search[emoji.value].orEmpty().contains(it) } }
        // Recents with no lookup entry are dropped.
        return if (category == -1) recents.mapNotNull(lookup::get) else items.filter { it.category == category }
    }

    companion object {
        val categories = listOf("Смайлы", "Люди", "Животные", "Еда", "Места", "Занятия", "Предметы", "Символы", "Флаги")
        val symbols = listOf("😀", "👋", "🐻", "🍎", "🚗", "\u26bd\ufe0f", "💡", "\u2764\ufe0f", "🏁")
        fun load(context: Context): ComposerEmojiCatalog = context.assets.open("emoji-catalog.json").bufferedReader().use {
            ComposerEmojiCatalog(wireJson.decodeFromString<List<ComposerEmoji>>(it.readText()))
        }

        // Lower-cases and folds 'ё' into 'е' so searches match either spelling.
        private fun normalized(value: String) = value.lowercase().replace('ё', 'е')
    }
}
