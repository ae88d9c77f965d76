/*
 * Builds one page of MAX story authors for a profile. The own-stories request (first page only)
 * and the contacts lookup run in parallel with the feed request. Feed previews give the owners and
 * their counters; user owners are then fetched in full, and each returned peer becomes a
 * StoryAuthor with StoryItems. Non-user owners become item-less placeholder authors. Any malformed
 * element throws StoryContractException and fails the whole page, and the feed cursor decides
 * whether another page exists.
 */
package pro.teldalio.android.stories

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import pro.teldalio.android.data.Profile
import pro.teldalio.android.data.child
import pro.teldalio.android.data.obj
import pro.teldalio.android.data.str

internal suspend fun StoriesReadApi.max(
    next: Boolean,
    state: String?,
    profile: Profile,
): StoriesReadResult.Success = coroutineScope {
    // Own stories are requested only on the first page, where next is false; the async runs
    // alongside the feed request.
    val ownDeferred = if (!next) async { ownStories(profile) } else null
    val contactsDeferred = async { contactStories(profile) }
    // A continuation request with no saved state falls back to "0", the same cursor as a first
    // page.
    val cursor = if (next) state ?: "0" else "0"
    val feed = get(profile, "/maxapi/sync/stories/feed/get", mapOf("count" to "30", "cursor" to cursor)) as JsonObject
    val previews = feed.knownArray("stories_previews", "Stories feed fetched successfully")
        .map { it as? JsonObject ?: throw StoryContractException() }
    val ownerIds = previews.mapNotNull { preview ->
        val owner = preview.child("owner")
        // Only type 0 (user) owners go to the detail request; distinct keeps the user_ids array
        // free of repeats.
        if (owner.long("type") == 0L) owner.positive("owner_id") else null
    }.distinct()
    // With no user owners the POST is skipped, so details stays null and contributes nothing
    // below.
    val details = ownerIds.takeIf { it.isNotEmpty() }?.let { ownerIdsList ->
        post(profile, "/maxapi/sync/stories/get", obj("user_ids" to JsonArray(ownerIdsList.map { JsonPrimitive(it) }))) as JsonObject
    }
    val ownDetails = ownDeferred?.await()
    val contacts = contactsDeferred.await()
    val detailPreviews = details?.knownArray("stories_previews", "Stories fetched successfully")
        ?.map { it as? JsonObject ?: throw StoryContractException() }
        .orEmpty() + ownDetails?.knownArray("stories_previews", "Stories fetched successfully")
        ?.map { it as? JsonObject ?: throw StoryContractException() }
        .orEmpty()
    // associateBy keeps the last entry per owner, so detail and own previews, appended after the
    // feed previews, override a feed preview for the same owner.
    val previewMap = (previews + detailPreviews).associateBy { it.child("owner").ownerKey() }
    val detailPeers = details?.knownArray("peer_stories", "Stories fetched successfully").orEmpty()
    val ownPeers = (ownDetails?.knownArray("peer_stories", "Stories fetched successfully")).orEmpty()
    // These keys mark authors returned by the own-stories response; they drive the display name,
    // isOwn and canReply.
    val ownAuthorKeys = ownPeers
        .map { (it as? JsonObject ?: throw StoryContractException()).child("owner").ownerKey() }
        .toSet()
    // Own peers come last, so the later associateBy on key lets an own author replace a detail
    // author with the same chatId.
    val peers = detailPeers.plus(ownPeers)
    val feedAuthors = peers.map { peerElement ->
        val peer = peerElement as? JsonObject ?: throw StoryContractException()
        val owner = peer.child("owner")
        val chatId = owner.positive("owner_id").toString()
        // A non-user owner inside peer_stories is a contract violation, not a skipped entry.
        if (owner.long("type") != 0L) throw StoryContractException()
        val preview = previewMap[owner.ownerKey()]
        val total = preview?.optionalInt("total_count")
        val read = preview?.optionalInt("read_count")
        val items = peer.array("stories").map { storyElement ->
            val story = storyElement as? JsonObject ?: throw StoryContractException()
            if (story.child("owner").ownerKey() != owner.ownerKey()) throw StoryContractException()
            val storyId = story.positive("id").toString()
            val time = story.positive("time")
            // addExact throws ArithmeticException on overflow instead of wrapping; the sum is
            // divided by 1000 like createdAt, e.g. 1_700_000_000_000 + 86_400_000 gives
            // 1_700_086_400.
            val expiresAt = Math.addExact(time, story.positive("expiration")) / 1000
            val media = story.child("media")
            val kind = when (media.str("type")) {
                "PHOTO" -> StoryMediaKind.IMAGE
                "VIDEO" -> StoryMediaKind.VIDEO
                else -> StoryMediaKind.UNSUPPORTED
            }
            // Only images use base_url; videos and unsupported media both search the mp4 keys and
            // end with an empty URL if none is set.
            val mediaUrl = if (kind == StoryMediaKind.IMAGE) {
                media.str("base_url").safeUrl()
            } else {
                // Best available video quality first
                listOf("mp4_1080", "mp4_720", "mp4_480", "mp4_360", "mp4_240", "mp4_144").firstNotNullOfOrNull { key ->
                    media.str(key).safeUrl().takeUnless { it.isBlank() }
                }.orEmpty()
            }
            // isRead is shared by every item of the author: read 3 of total 3 gives true, read 0
            // gives false, and 1 of 3 or missing counters give null.
            StoryItem(
                uuid = profile.uuid,
                chatId = chatId,
                storyId = storyId,
                kind = kind,
                mediaUrl = mediaUrl,
                createdAt = time / 1000,
                expiresAt = expiresAt,
                isRead = if (total != null && read != null && read >= total) true else if (read == 0) false else null,
                viewCount = story.optionalInt("views_count"),
                likedByMe = story.child("reaction").str("id") in setOf("\u2764", "\u2764\ufe0f"),
                backendId = "max",
                canSave = kind != StoryMediaKind.UNSUPPORTED,
                canReply = owner.ownerKey() !in ownAuthorKeys,
                canReact = true,
                canMarkRead = true,
                width = media.optionalInt("width"),
                height = media.optionalInt("height"),
                durationSeconds = media.optionalLong("duration")?.let { it / 1000.0 },
            )
        }
        // Contacts are looked up by the same string chatId used as the author key.
        val contact = contacts[chatId]
        // unreadCount: total 5 and read 2 give 3; read 7 and total 5 give 0; total alone gives
        // total; no counters give the item count. Expiry falls back to the latest item expiry.
        StoryAuthor(
            uuid = profile.uuid,
            key = chatId,
            displayName = when {
                // The own marker takes precedence over any contact name.
                owner.ownerKey() in ownAuthorKeys -> "Моя история"
                contact != null -> contact.name ?: chatId
                else -> chatId
            },
            avatarUrl = contact?.avatar.orEmpty(),
            isOwn = owner.ownerKey() in ownAuthorKeys,
            items = items,
            backendId = "max",
            accountId = profile.name,
            unreadCount = if (total != null && read != null) (total - read).coerceAtLeast(0) else total ?: items.size,
            totalCount = total,
            latestExpiresAtSeconds = preview?.optionalLong("last_story_expiration_time")?.div(1000) ?: items.mapNotNull(StoryItem::expiresAt).maxOrNull(),
        )
    }.associateBy(StoryAuthor::key).values.toMutableList()
    // Non-user owners (channels and others) are only listed from the feed previews
    previews.filterNot { it.child("owner").long("type") == 0L }.forEach { preview ->
        val owner = preview.child("owner")
        // Prefixing the key with the owner type keeps these keys apart from plain numeric user
        // chatIds.
        val key = owner.long("owner_id").toString()
        feedAuthors += StoryAuthor(
            uuid = profile.uuid,
            key = "owner-${owner.long("type")}:$key",
            displayName = if (owner.long("type") == 1L) "Канал MAX $key" else "MAX $key",
            backendId = "max",
            accountId = profile.name,
            unreadCount = preview.optionalInt("total_count")?.let { total -> preview.optionalInt("read_count")?.let { (total - it).coerceAtLeast(0) } ?: total },
            totalCount = preview.optionalInt("total_count"),
            nextCapability = "Просмотр историй каналов MAX пока недоступен",
            latestExpiresAtSeconds = preview.optionalLong("last_story_expiration_time")?.div(1000),
        )
    }
    // A blank cursor, "0", or the cursor just requested ends paging, so a repeated cursor cannot
    // loop; hasMore follows from it.
    val nextCursor = feed.str("cursor").takeUnless { it.isBlank() || it == "0" || it == cursor }
    StoriesReadResult.Success(feedAuthors, nextCursor, hasMore = nextCursor != null)
}
