package pro.teldalio.android.data

/** One reaction whatever its spelling: "❤️" and "❤" differ only in the variation selector. */
fun reactionIdentity(raw: String): String = raw.trim().replace("\uFE0F", "").replace("\uFE0E", "")

/**
 * Reactions as shown under a message: keys of one identity joined with their senders merged, in
 * the order they first appear; reactions nobody holds are left out.
 */
fun presentationReactions(reactions: Map<String, Set<String>>): Map<String, Set<String>> {
    val grouped = LinkedHashMap<String, Set<String>>()
    reactions.forEach { (raw, senders) ->
        val identity = reactionIdentity(raw)
        if (identity.isNotEmpty()) grouped[identity] = grouped[identity].orEmpty() + senders
    }
    return grouped.filterValues { it.isNotEmpty() }
}
