package pro.teldalio.android.data

import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import pro.teldalio.android.BuildConfig

// The view model's chat list members that only the chat list, archive, room menu and tag screens call.

private const val APP_ID = BuildConfig.APPLICATION_ID

private fun decodeRooms(page: JsonObject): List<Room> =
    page.array("chats").mapNotNull { (it as? JsonObject)?.let(Room::decode) }.distinctBy(Room::key)

/** The archive ("archive") or blacklist ("blacklist") view of the active profiles. */
suspend fun TeldalioViewModel.archivedRooms(mode: String): List<Room> =
    decodeRooms(api.chats(active, 0, 3650, mode = mode)).sortRooms(false)

fun TeldalioViewModel.setFilterTags(tags: Set<String>) {
    _state.update { it.copy(filterTags = tags) }
    refreshNow()
}

/** Marks [rooms] read one by one; returns how many failed. */
suspend fun TeldalioViewModel.markAllRead(rooms: List<Room>): Int {
    rooms.forEach { markRead(it) }
    return rooms.count { it.key in state.value.readErrors }
}

/** Runs a chat action (pin, archive, unread, accept, assign, rename, tags, ...) and reloads the list. */
suspend fun TeldalioViewModel.mutation(room: Room, action: String, managerId: String = "", body: JsonObject = obj()) {
    api.mutation(room, action, if (managerId.isEmpty()) emptyMap() else mapOf("manager_id" to managerId), body)
    refresh()
}

fun TeldalioViewModel.mutate(room: Room, action: String) {
    launch { mutation(room, action) }
}

suspend fun TeldalioViewModel.managers(room: Room): List<Manager> =
    api.request("/messanger/managers", query = mapOf("profile_id" to room.profile.uuid, "chat_id" to room.chatId))
        .array("managers").mapNotNull { it as? JsonObject }.map { Manager(it.str("id"), it.str("name")) }

suspend fun TeldalioViewModel.mute(room: Room, seconds: Long) {
    api.setChatMute(room, seconds, APP_ID)
    refresh()
}

suspend fun TeldalioViewModel.refreshChatControls() {
    val controls = ChatControlsEnvelope.decode(api.request("/messanger/settings"))
    _state.update { it.copy(chatControlsEnabled = controls.enabled, pinnedOrderRevision = controls.revision) }
}

suspend fun TeldalioViewModel.savePinnedOrder(roomIds: List<String>, revision: Long) {
    val response = api.savePinnedOrder(roomIds, revision, APP_ID)
    _state.update { it.copy(pinnedOrderRevision = response.num("pinned_order_revision")) }
    refresh()
}

/** Creates a chat with [recipient] on [profile] and opens it. */
suspend fun TeldalioViewModel.createChat(profile: Profile, recipient: String, name: String, subject: String) {
    val response = api.request(
        "/messanger/chats/create",
        "POST",
        obj("recipient" to recipient.trim(), "name" to name.trim(), "subject" to subject.trim()),
        mapOf("profile_id" to profile.uuid),
        token = profile.token.ifEmpty { api.token },
    )
    refresh()
    Room.decode(response.child("chat"))?.let { created -> open(state.value.rooms.firstOrNull { it.key == created.key } ?: created) }
}

private fun TeldalioViewModel.storeTags(response: JsonObject): List<Tag> {
    val tags = response.array("tags").mapNotNull { (it as? JsonObject)?.let(Tag::decode) }
        .sortedWith(TeldalioViewModelSaveTagSortedBy())
    _state.update { it.copy(tags = tags) }
    return tags
}

suspend fun TeldalioViewModel.loadTags(): List<Tag> = storeTags(api.request("/messanger/tags"))

/** Creates (empty [id]) or updates a tag; returns it as saved. */
suspend fun TeldalioViewModel.saveTag(id: String, name: String, color: String): Tag {
    val response = api.request(
        "/messanger/tags/" + if (id.isEmpty()) "create" else "update",
        "POST",
        obj("id" to id.ifEmpty { null }, "name" to name.trim(), "color" to color),
    )
    storeTags(response)
    return Tag.decode(response.child("tag"))
}

/** Renames a tag, or deletes it when [name] is null; [sort] is its place in the list. */
suspend fun TeldalioViewModel.updateTag(id: String, name: String?, sort: String) {
    if (name == null) {
        storeTags(api.request("/messanger/tags/delete", "POST", obj("id" to id, "sort" to sort)))
    } else {
        val color = state.value.tags.firstOrNull { it.id == id }?.color.orEmpty()
        storeTags(api.request("/messanger/tags/update", "POST", obj("id" to id, "name" to name, "color" to color, "sort" to sort)))
    }
}

suspend fun TeldalioViewModel.deleteTag(tag: Tag) {
    updateTag(tag.id, null, "")
    _state.update { s ->
        s.copy(
            rooms = s.rooms.map { room -> room.copy(tags = room.tags.filterNot { it.id == tag.id }) },
            filterTags = s.filterTags - tag.id,
        )
    }
}

suspend fun TeldalioViewModel.setRoomTags(room: Room, tags: Set<String>) =
    mutation(room, "tags", body = obj("tags" to JsonArray(tags.map(::JsonPrimitive))))

suspend fun TeldalioViewModel.rename(room: Room, name: String) = mutation(room, "rename", body = obj("name" to name.trim()))
