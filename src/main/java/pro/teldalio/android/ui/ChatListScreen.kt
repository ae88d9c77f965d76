/*
 * Gathers every piece of chat-list state into remembered holders and hands the same holders to
 * ChatListScreenContent, which stacks the list, header, filter row and stories overlay, and to
 * ChatListRooms and ChatListFilters, which draw the list and the filter row. Rooms flow from
 * AppState, or from search results while a query is typed, through the pinned-order draft into
 * visibleRooms, which both the list and the read-all action use. A draft is created by the room
 * menu's reorder action and cleared by saveOrder once saving succeeds. filterTopInPixels is shared
 * by the filter row offset and the backdrop, so both agree on where the row starts.
 */
package pro.teldalio.android.ui

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.Channel
import pro.teldalio.android.data.Profile
import pro.teldalio.android.data.PinnedOrderDraft
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.loadTags
import pro.teldalio.android.data.refreshChatControls
import pro.teldalio.android.data.savePinnedOrder
import pro.teldalio.android.data.setFilterTags
import pro.teldalio.android.stories.StoriesListControls
import pro.teldalio.android.stories.StoriesListModals
import pro.teldalio.android.stories.StoriesScrollState
import pro.teldalio.android.stories.rememberStoriesListControls
import pro.teldalio.android.stories.rememberStoriesScrollState

/** The chat list of the active profiles with search, the tag filter panel and the stories strip. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatListScreen(
    s: AppState,
    vm: TeldalioViewModel,
    settings: () -> Unit,
    archive: () -> Unit,
    chooseProfiles: () -> Unit,
) {
    val p = LocalPalette.current
    val density = LocalDensity.current
    val stories = rememberStoriesListControls(s, vm)
    // This one list state drives the chat LazyColumn. The stories shelf is its item 0, which
    // filterTopInPixels looks for.
    val storiesList = rememberLazyListState()
    val storiesPull = rememberStoriesScrollState(stories.feed.hasStories, storiesList)
    val filtersOpened = s.local.chatListFiltersOpened
    // Created once with the first flag value. The next line retargets it on every recomposition,
    // so AnimatedVisibility animates toward the current flag instead of restarting.
    val filtersTransition = remember { MutableTransitionState(filtersOpened) }
    filtersTransition.targetState = filtersOpened
    val query = remember { mutableStateOf("") }
    // Null means no draft. A non-null draft hides the archive and older-chats items, stops taps
    // from opening rooms and turns off overlay input.
    val pinDraft = remember { mutableStateOf<PinnedOrderDraft?>(null) }
    val pinBusy = remember { mutableStateOf(false) }
    val pinError = remember { mutableStateOf<String?>(null) }
    val menuRoom = remember { mutableStateOf<Room?>(null) }
    val menuAnchor = remember { mutableStateOf<IntRect?>(null) }
    val searchExpanded = remember { mutableStateOf(false) }
    val create = remember { mutableStateOf(false) }
    val readingAll = remember { mutableStateOf(false) }
    val confirmReadAll = remember { mutableStateOf(false) }
    val tagManagement = remember { mutableStateOf(false) }
    val filterError = remember { mutableStateOf<String?>(null) }
    // A blank query, including one of only spaces, shows s.rooms; otherwise search results show,
    // with null treated as empty. With a draft, for example ids [c, a] over rooms [a, b, c] give
    // [c, a, b], and ids with no matching room are dropped.
    val rooms = if (query.value.isNotBlank()) s.searchRooms.orEmpty() else s.rooms
    // While a pinned-order draft exists, the pinned chats stand in the draft's order.
    val visibleRooms = pinDraft.value?.let { draft ->
        draft.roomIds.mapNotNull { id -> rooms.firstOrNull { it.key == id } } + rooms.filter { it.key !in draft.roomIds }
    } ?: rooms
    // The effect restarts whenever the active profile ids change, and any run still going is
    // cancelled.
    LaunchedEffect(s.activeIds) {
        try {
            vm.refreshChatControls()
            vm.loadTags()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the effect ends when its key changes or it leaves
            // composition; otherwise the general catch below would report it as an error.
            throw e
        } catch (e: Exception) {
            // The message appears under the filter row through ChatListFilters.
            filterError.value = vm.explain(e)
        }
    }
    Box(Modifier.fillMaxSize().testTag("chatList")) {
        // Built anew on every recomposition and invoked with this BoxScope so its children can
        // align inside the box. headerInset starts at 56dp, the header's minimum height, until the
        // header is measured; filterHeight starts at zero.
        ChatListScreenContent(
            combinedFilterChrome = filtersOpened,
            storiesList = storiesList,
            density = density,
            storiesPull = storiesPull,
            filtersTransition = filtersTransition,
            stories = stories,
            canvas = rememberUpdatedState(p.background),
            s = s,
            vm = vm,
            refreshState = rememberPullToRefreshState(),
            headerInset = remember { mutableStateOf(56.dp) },
            archive = archive,
            visibleRooms = visibleRooms,
            p = p,
            query = query,
            chooseProfiles = chooseProfiles,
            pinScope = rememberCoroutineScope(),
            filterHeight = remember { mutableIntStateOf(0) },
            pinError = pinError,
            pinBusy = pinBusy,
            pinDraft = pinDraft,
            menuRoom = menuRoom,
            menuAnchor = menuAnchor,
            searchExpanded = searchExpanded,
            filtersOpened = filtersOpened,
            settings = settings,
            create = create,
            searchFocus = remember { FocusRequester() },
            keyboard = LocalSoftwareKeyboardController.current,
            focusManager = LocalFocusManager.current,
            readingAll = readingAll,
            confirmReadAll = confirmReadAll,
            tagManagement = tagManagement,
            filterError = filterError,
        )(this)
    }
    // The menu shows while menuRoom is set, and dismissing it clears menuRoom. Reorder builds its
    // draft from the pinned rooms in s.rooms, not from search results, and it is offered only when
    // at least two rooms are pinned.
    menuRoom.value?.let { room ->
        RoomMenu(
            room = room,
            s = s,
            vm = vm,
            anchor = menuAnchor.value,
            reorder = {
                pinDraft.value = PinnedOrderDraft(emptyList(), s.pinnedOrderRevision)
                    .reconcile(s.rooms.filter(Room::pinned), s.pinnedOrderRevision)
            },
            reorderEnabled = s.rooms.count(Room::pinned) >= 2,
            fromChatList = true,
        ) { menuRoom.value = null }
    }
    if (create.value) CreateChatSheet(s, vm) { create.value = false }
    if (tagManagement.value) TagsSheet(s, vm, null, { tagManagement.value = false }, {}, managementOnly = true)
    // Drawn after the sheets above, so the stories modals sit on top of them.
    StoriesListModals(stories, chooseProfiles)
}

/** The scrolling list: the stories shelf, the archive entry, the chats and the older-chats button. */
@Composable
internal fun ChatListRooms(
    storiesList: LazyListState,
    density: Density,
    stories: StoriesListControls,
    canvas: State<Color>,
    storiesPull: StoriesScrollState,
    archive: () -> Unit,
    visibleRooms: List<Room>,
    p: Palette,
    vm: TeldalioViewModel,
    s: AppState,
    query: MutableState<String>,
    chooseProfiles: () -> Unit,
    pinScope: CoroutineScope,
    headerInset: MutableState<Dp>,
    filterHeight: MutableIntState,
    pinError: MutableState<String?>,
    pinBusy: MutableState<Boolean>,
    pinDraft: MutableState<PinnedOrderDraft?>,
    menuRoom: MutableState<Room?>,
    menuAnchor: MutableState<IntRect?>,
) {
    // For example, a 56dp header and a 240px filter row at density 3 (80dp) give 136dp of top
    // padding, so the first chat starts below both.
    val top = headerInset.value + with(density) { filterHeight.intValue.toDp() }
    LazyColumn(
        Modifier.fillMaxSize().testTag("chatList.rooms"),
        state = storiesList,
        contentPadding = PaddingValues(top = top, bottom = 24.dp),
    ) {
        // Always present and always index 0, which is what filterTopInPixels relies on to find the
        // shelf.
        item(key = "stories") { with(StoriesItemContent(stories, storiesPull, canvas)) { Content() } }
        // The archive entry shows only when there is no query and no draft. It is told whether the
        // first visible room is pinned.
        if (query.value.isBlank() && pinDraft.value == null) item(key = "archive") {
            ChatArchiveEntry(archive, visibleRooms.firstOrNull()?.pinned == true)
        }
        pinError.value?.let { error ->
            item(key = "pinError") {
                Text(error, Modifier.padding(horizontal = 24.dp, vertical = 8.dp), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }
        }
        // The empty-state item shows in place of rows; the older-chats button below also needs a
        // non-empty list.
        if (visibleRooms.isEmpty()) item(key = "empty") { ChatListItemContent(s, vm, query, chooseProfiles).invoke(this) }
        // Items are keyed by room key, so a row keeps its remembered state when rooms reorder;
        // LazyColumn requires these keys to be unique.
        items(visibleRooms.size, key = { visibleRooms[it].key }) { index ->
            with(ChatListRoomRowContent(visibleRooms, p, s, vm, pinScope, storiesList, pinDraft, menuRoom, pinBusy, menuAnchor)) {
                invoke(index)
            }
        }
        // Shown only with no query, no draft, older rooms available and at least one room listed.
        if (query.value.isBlank() && pinDraft.value == null && s.hasOlderRooms && visibleRooms.isNotEmpty()) {
            item(key = "older") { LoadMoreItem(p, s, vm).invoke(this) }
        }
    }
}

/** The filter row under the header: profiles, "read all", tag management and the tag chips. */
@Composable
internal fun ChatListFilters(
    s: AppState,
    visibleRooms: List<Room>,
    storiesPull: StoriesScrollState,
    vm: TeldalioViewModel,
    query: MutableState<String>,
    chooseProfiles: () -> Unit,
    readingAll: MutableState<Boolean>,
    confirmReadAll: MutableState<Boolean>,
    tagManagement: MutableState<Boolean>,
    filterError: MutableState<String?>,
    p: Palette,
) {
    // Bound to this composition, so leaving the screen cancels a running read-all.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth()) {
        // Read-all is enabled when any visible room has unread messages. Toggling a tag removes it
        // if selected and adds it otherwise. The profile title joins the names of the active
        // profiles and falls back to a fixed label when none are active. The loading flag is set
        // only while refreshing with at least one tag selected.
        ChatListFilterPanel(
            tags = s.tags,
            selected = s.filterTags,
            readingAll = readingAll.value,
            canReadAll = visibleRooms.any { it.unread > 0 },
            onReadAll = { confirmReadAll.value = true },
            onManage = { tagManagement.value = true },
            onToggle = { id -> vm.setFilterTags(if (id in s.filterTags) s.filterTags - id else s.filterTags + id) },
            profileTitle = s.profiles.filter { it.uuid in s.activeIds }.joinToString { it.name }.ifEmpty { "Выбрать профили" },
            onProfiles = chooseProfiles,
            hasPinned = visibleRooms.firstOrNull()?.pinned == true,
            loading = s.refreshing && s.filterTags.isNotEmpty(),
        )
        filterError.value?.let {
            Text(it, Modifier.padding(horizontal = 12.dp, vertical = 4.dp), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
    }
    // The dialog closes before the launch, and the launch uses the visibleRooms captured when the
    // dialog was composed.
    if (confirmReadAll.value) AlertDialog(
        onDismissRequest = { confirmReadAll.value = false },
        confirmButton = {
            TextButton(
                onClick = {
                    confirmReadAll.value = false
                    scope.launch { markAllReadAndReport(vm, visibleRooms, readingAll, filterError) }
                },
                modifier = Modifier.testTag("chatList.readAll.confirm"),
                colors = neutralTextButtonColors(),
            ) { Text("Прочитать") }
        },
        dismissButton = {
            TextButton({ confirmReadAll.value = false }, colors = neutralTextButtonColors()) { Text("Отмена") }
        },
        title = { Text("Прочитать все чаты?") },
        text = { Text("Все показанные чаты будут отмечены прочитанными.") },
    )
}

/** Where the filter row starts, in pixels: below the header and the visible part of the stories shelf. */
internal fun filterTopInPixels(
    storiesList: LazyListState,
    density: Float,
    storiesPull: StoriesScrollState,
    headerInset: MutableState<Dp>,
): Int {
    // Header height in pixels; for example, 56dp at density 2.75 gives 154px.
    val header = (headerInset.value.value * density).roundToInt()
    // The shelf counts only while it is laid out and pulling is enabled. Its bottom edge is offset
    // plus size, clamped at zero; for example, offset -100 and size 250 add 150px.
    val shelf = storiesList.layoutInfo.visibleItemsInfo.firstOrNull { it.index == 0 }
        ?.takeIf { storiesPull.enabled }
        ?.let { (it.offset + it.size).coerceAtLeast(0) } ?: 0
    // For example, 154px of header and 150px of shelf put the filter top at 304px; with the shelf
    // scrolled away it is just the header.
    return header + shelf
}

/**
 * Resets search in a fixed order: it clears the local query and the view model's search, drops
 * focus, hides the keyboard when there is one, then collapses the search field.
 */
fun closeSearch(
    vm: TeldalioViewModel,
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    query: MutableState<String>,
    searchExpanded: MutableState<Boolean>,
) {
    query.value = ""
    vm.search("")
    focus.clearFocus()
    keyboard?.hide()
    searchExpanded.value = false
}

/** Saves the pinned-order draft; it stays open with the error when saving fails. */
internal fun saveOrder(
    vm: TeldalioViewModel,
    pinDraft: MutableState<PinnedOrderDraft?>,
    pinBusy: MutableState<Boolean>,
    pinError: MutableState<String?>,
) {
    // Without a draft there is nothing to save.
    val draft = pinDraft.value ?: return
    // Busy is set before the launch so the save label switches to a spinner at once.
    pinBusy.value = true
    pinError.value = null
    vm.launch {
        try {
            vm.savePinnedOrder(draft.roomIds, draft.revision)
            // Only a successful save clears the draft, which also brings back the archive and
            // older-chats items.
            pinDraft.value = null
        } catch (e: CancellationException) {
            // Cancellation is rethrown, and the finally block still clears busy.
            throw e
        } catch (e: Exception) {
            // The draft stays open, and the error appears as an item in the list.
            pinError.value = vm.explain(e)
        } finally {
            pinBusy.value = false
        }
    }
}

@Composable
fun ChatListSaveLabel(p: Palette, pinBusy: MutableState<Boolean>) {
    // The spinner replaces the label text while a save is in flight.
    if (pinBusy.value) CircularProgressIndicator(Modifier.size(16.dp), color = p.accent, strokeWidth = 2.dp)
    else Text("Сохранить")
}

@Composable
fun ChatListCloseIcon(p: Palette) = Icon(Icons.Outlined.Close, "Закрыть поиск", Modifier.size(22.dp), tint = p.text)

@Composable
fun ChatListOpenIcon(p: Palette) = Icon(Icons.Outlined.Search, "Поиск чатов", Modifier.size(22.dp), tint = p.text)

@Composable
fun ChatListToolbarAction(
    icon: Int,
    label: String,
    onClick: () -> Unit,
    enabled: Boolean,
    tint: Color = LocalPalette.current.text,
    size: Dp = 22.dp,
    highlighted: Boolean = false,
) {
    // Each action gets a test tag built from its label, so labels should be unique among toolbar
    // actions.
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(44.dp).testTag("chatList.action.$label"),
        enabled = enabled,
        colors = IconButtonDefaults.iconButtonColors(contentColor = tint),
    ) { ChatListToolbarActionContent(icon, label, size, highlighted, LocalPalette.current) }
}

/**
 * The recipient label is chosen by the profile's channel; channels other than the two named get
 * the phone-or-username label.
 */
@Composable
fun ChatRecipientLabel(profile: Profile) = Text(
    when (profile.channel) {
        Channel.EMAIL -> "E-mail получателя"
        Channel.WZ -> "Телефон получателя"
        else -> "Телефон или имя пользователя"
    },
)

@Composable
fun ChatNameLabel() = Text("Имя чата")

@Composable
fun ChatSubjectLabel() = Text("Тема")
