package pro.teldalio.android.data

import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Loads the account and the user's settings, which the chat list and the settings screen read. */
suspend fun TeldalioViewModel.loadAccount() {
    val account = Account.decode(api.request("/messanger/account"))
    val settings = Settings.decode(api.request("/messanger/settings"))
    _state.update { it.copy(account = account, settings = settings) }
}

/**
 * Shows [next] at once (the list sorted by it), hands it to the call and push layers, saves its personal fields on the
 * server and reloads the chat list by the saved ones (days, groups).
 */
fun TeldalioViewModel.settings(next: Settings) {
    _state.update { it.copy(settings = next, rooms = it.rooms.sortRooms(next.pinUnread)) }
    session?.let {
        systemCalls.configure(it.token, state.value.activeIds, next.sounds)
        push.configure(it.token, state.value.activeIds, next)
    }
    launch {
        saveSettings(api.request("/messanger/settings", "POST", next.personal()))
        refreshNow()
    }
}

private fun TeldalioViewModel.saveSettings(response: JsonObject) =
    _state.update { it.copy(settings = Settings.decode(response)) }

/** Device-only preferences, kept in the secure store. */
fun TeldalioViewModel.local(next: LocalSettings) {
    store.write(SecureStore.SETTINGS, wireJson.encodeToString(next))
    _state.update { it.copy(local = next) }
    syncBadge()
}

/** The theme mode: auto, light, dark or night. */
fun TeldalioViewModel.appearance(key: String) = local(state.value.local.copy(appearanceMode = key))

fun TeldalioViewModel.wallpaper(theme: String, index: Int) =
    state.value.local.let { local(it.copy(wallpapers = it.wallpapers + (theme to index))) }

fun TeldalioViewModel.wallpaperMode(theme: String, wallpaper: Int, mode: String) =
    state.value.local.let { local(it.copy(wallpaperModes = it.wallpaperModes + ("$theme:$wallpaper" to mode))) }

fun TeldalioViewModel.themeColorPair(theme: String, wallpaper: Int, pair: String) =
    state.value.local.let { local(it.copy(colorPairs = it.colorPairs + ("$theme:$wallpaper" to pair))) }

/** A team-wide setting (admins only). */
suspend fun TeldalioViewModel.team(key: String, value: Boolean) =
    saveSettings(api.request("/messanger/settings/team", "POST", obj(key to value)))

suspend fun TeldalioViewModel.deletedContentVisibility(enabled: Boolean) =
    saveSettings(api.request("/messanger/settings", "POST", obj("show_deleted_content" to enabled)))

/** Makes [selected] the active profiles on the server and reloads the chat list for them. */
suspend fun TeldalioViewModel.applyProfiles(selected: Set<String>) {
    api.request("/messanger/profiles/active", "POST", obj("profiles" to JsonArray(selected.map(::JsonPrimitive))))
    refresh()
}

/** Signs in as the user [id]; the current account stays the origin to return to. */
suspend fun TeldalioViewModel.impersonate(id: String) {
    val current = session ?: return
    val token = api.request("/messanger/account/impersonate", "POST", obj("user_id" to id)).str("token")
    val origin = current.origin ?: state.value.account
    activate(SavedSession(token, origin, current.originToken.ifEmpty { current.token }), store.session() != null)
}

val TeldalioViewModel.sessionRepository get() = SessionRepository { impersonate(it.toString()) }

fun TeldalioViewModel.returnToOrigin() {
    val origin = session?.originToken?.takeIf(String::isNotEmpty) ?: return
    launch { activate(SavedSession(origin), store.session() != null) }
}
