/*
 * Full-screen dialog sheets for a chat client: FullSheet hosts a dialog with transparent system
 * bars and a header overlaid on the content, and the contact, new-chat, share-contact and forward
 * sheets each put their content inside it. The new-chat, share-contact and forward sheets wrap
 * their close callback so dismissal is ignored while their busy flag is set. ForwardSheet owns the
 * forwarding state and runs a debounced chat search for the chosen profile. ForwardSheetBody
 * receives that state as MutableState objects, and its send loop writes the selected, failed,
 * attempted and sent chats back into them.
 */
package pro.teldalio.android.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.Channel
import pro.teldalio.android.data.Message
import pro.teldalio.android.data.MessageBatchAttempt
import pro.teldalio.android.data.Profile
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.createChat
import pro.teldalio.android.data.canonicalChat
import pro.teldalio.android.data.forward
import pro.teldalio.android.data.forwardDestinations
import pro.teldalio.android.data.forwardTargets
import pro.teldalio.android.data.newChatProfiles
import pro.teldalio.android.data.safeHttp

/** Edge-to-edge full-screen sheet shown in a dialog. */

@Composable
fun FullSheet(
    title: String,
    close: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    containerColor: Color = LocalPalette.current.background,
    closeLabel: String? = null,
    glassTitle: Boolean = true,
    centerTitle: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // usePlatformDefaultWidth = false lets the dialog span the screen, and decorFitsSystemWindows
    // = false lets it draw under the system bars; the systemBars and IME padding below then keep
    // the content clear of the bars and the keyboard.
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        val view = LocalView.current
        val c = LocalPalette.current
        val density = LocalDensity.current
        // Top padding for the content until the header reports its size; onHeaderHeight replaces
        // it with 56.dp plus the reported pixel height in dp, e.g. 84 px at density 2 gives 42.dp,
        // so the padding becomes 98.dp.
        var headerInsetDp by remember { mutableStateOf(56.dp) }
        // Undimmed, transparent system bars with icon brightness matching the app theme.
        SideEffect {
            // SideEffect runs after every successful recomposition, so the bar styling follows
            // palette changes; if the view's parent is not a DialogWindowProvider, nothing is
            // changed.
            val window = (view.parent as? DialogWindowProvider)?.window ?: return@SideEffect

            window.setDimAmount(0f)
            window.statusBarColor = Color.Transparent.toArgb()
            window.navigationBarColor = Color.Transparent.toArgb()
            window.setNavigationBarContrastEnforced(false)

            val insets = WindowCompat.getInsetsController(window, view)
            // Light-appearance bars use dark icons, so they are requested only when the palette is
            // not dark.
            insets.isAppearanceLightStatusBars = !c.dark
            insets.isAppearanceLightNavigationBars = !c.dark
        }
        ChromeBackdropHost(
            Modifier.fillMaxSize().background(containerColor).windowInsetsPadding(WindowInsets.systemBars)
                .imePadding(),
            containerColor
        ) {
            Box(Modifier.fillMaxSize()) {
                // The header is composed after the content in the same Box, so it draws on top;
                // the padding starts the content below it.
                Column(Modifier.fillMaxSize().padding(top = headerInsetDp)) { content() }
                TopSheetChrome(
                    closeLabel = closeLabel,
                    onClose = close,
                    onHeaderHeight = {
                        headerInsetDp =
                            with(density) { 56.dp + it.toDp() }
                    },
                    actions = actions,
                    title = title,
                    centerTitle = centerTitle,
                    glassTitle = glassTitle,
                )
            }
        }
    }
}

@Composable
fun ContactSheet(room: Room, close: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    FullSheet("Информация", close, closeLabel = "Закрыть") {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Avatar(room, 80.dp, false)
            Text(room.name, fontWeight = FontWeight.SemiBold, fontSize = 22.sp, modifier = Modifier.padding(vertical = 14.dp))
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // A blank value hides the whole entry, label and divider included.
                @Composable fun Field(label: String, value: String) {
                    if (value.isBlank()) return
                    Text(label, color = LocalPalette.current.secondary, fontSize = 12.sp, modifier = Modifier.padding(top = 16.dp))
                    Text(value, fontSize = 16.sp, modifier = Modifier.fillMaxWidth().clickable { clipboard.setText(AnnotatedString(value)) }.padding(vertical = 6.dp))
                    DividerLine()
                }
                Field("Мессенджер", room.channel.label)
                Field("Профиль", room.profile.name)
                Field("Тип", if (room.group) "Группа" else "Личный")
                Field("ID чата", room.chatId)
                // The MAX user ID row is only considered for MAX rooms.
                if (room.channel == Channel.MAX)
                    Field("MAX User ID", room.maxUserId)
                Field("Username", room.username)
                // When the room has no phone, personal WZ chats fall back to the canonical chat ID
                // if it is 7 to 15 digits with a non-zero first digit: "79001234567" is shown,
                // "12345" or "0123456" yield an empty value and hide the row.
                Field("Телефон", room.phone.ifBlank {
                    if (room.channel == Channel.WZ && !room.group)
                        canonicalChat(room.chatId, "wz")
                            .takeIf { Regex("[1-9][0-9]{6,14}").matches(it) }
                            .orEmpty()
                    else ""
                })
                Field("Email", room.email)
                Field(if (room.channel == Channel.HH) "Вакансия" else "Объявление", room.itemName)
                // Link rows appear only when safeHttp accepts the link; openUrl checks it again
                // before starting the activity.
                if (safeHttp(room.itemLink)) ActionRow(if (room.channel == Channel.HH) "Открыть вакансию" else "Открыть объявление", { openUrl(context, room.itemLink) })
                if (safeHttp(room.chatLink)) ActionRow("Открыть чат", { openUrl(context, room.chatLink) })
                if (room.participants.isNotEmpty()) {
                    Text(
                        "Участники", fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 24.dp))
                    // Each participant's name becomes the label and its ID the value, so a
                    // participant with a blank ID is not listed.
                    room.participants.forEach { manager ->
                        Field(manager.name, manager.id)
                    }
                }
            }
        }
    }
}

/**
 * runCatching swallows any failure to start the viewer, such as no app handling the URL, so
 * tapping does nothing in that case.
 */
private fun openUrl(context: Context, url: String) {
    if (pro.teldalio.android.data.safeHttp(url))
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}

@Composable
fun CreateChatSheet(s: AppState, vm: TeldalioViewModel, close: () -> Unit) {
    val profiles = s.newChatProfiles
    // Defaults to the first offered profile, or an empty ID when none is offered; rememberSaveable
    // keeps the choice across configuration changes.
    var profileId by rememberSaveable { mutableStateOf(profiles.firstOrNull()?.uuid ?: "") }
    val profile = profiles.firstOrNull { it.uuid == profileId }
    var recipient by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var subject by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Re-select an available profile if the remembered one is no longer in the list.
    LaunchedEffect(profiles.map(Profile::uuid)) {
        if (profiles.none { it.uuid == profileId }) profileId = profiles.firstOrNull()?.uuid ?: ""
    }
    // Closing is ignored while a chat is being created.
    FullSheet("Новый чат", { if (!busy) close() }) {
        Column(
            Modifier.padding(20.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            if (profiles.isEmpty()) {
                EmptyState(
                    "Нет подходящих профилей",
                    "Выберите профиль WhatsApp, Telegram, MAX или Email в настройках"
                )
            }
            // The selector is shown even when there is only one profile.
            if (profiles.isNotEmpty()) {
                ProfileSelectField(profiles, profileId, { profileId = it; error = null }, !busy)
            }
            // The form only appears when profileId matches an offered profile; with no profiles
            // only the empty state is shown.
            profile?.let { selected ->
                OutlinedTextField(recipient, { recipient = it; error = null }, Modifier.fillMaxWidth(), enabled = !busy,
                    label = { ChatRecipientLabel(selected) }, singleLine = true)
                // Email profiles ask for a subject instead of a name; both values are kept
                // separately and both are passed to createChat.
                if (selected.channel != Channel.EMAIL)
                    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { ChatNameLabel() }, singleLine = true, enabled = !busy)
                else
                    OutlinedTextField(subject, { subject = it }, Modifier.fillMaxWidth(), enabled = !busy,
                        label = { ChatSubjectLabel() }, singleLine = true)
                if (selected.channel == Channel.EMAIL)
                    Text("Создание чата не отправляет письмо",
                        color = LocalPalette.current.secondary, fontSize = 13.sp)
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // On success the sheet closes; any exception shows its message and leaves the
                // sheet open, and busy is cleared either way.
                Button(onClick = {
                    vm.launch {
                        busy = true
                        error = null
                        try {
                            vm.createChat(selected, recipient, name, subject)
                            close()
                        } catch (e: Exception) {
                            error = e.message
                        } finally {
                            busy = false
                        }
                    }
                }, enabled = !busy && recipient.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text(if (busy) "Создание…" else "Создать") }
            }
        }
    }
}

@Composable
fun ShareContactSheet(room: Room, vm: TeldalioViewModel, close: () -> Unit) {
    val context = LocalContext.current
    val nameState = rememberSaveable { mutableStateOf("") }
    var name by nameState
    val phoneState = rememberSaveable { mutableStateOf("") }
    var phone by phoneState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    // Reads the picked contact's display name and number from the first cursor row, in projection
    // order (index 0 name, index 1 number); null values become empty strings, and a missing URI,
    // null cursor or empty cursor leaves the fields unchanged.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.data?.let { uri: Uri ->
            context.contentResolver.query(uri, arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null)
                ?.use { c -> if (c.moveToFirst()) { name = c.getString(0).orEmpty(); phone = c.getString(1).orEmpty() } }
        }
    }
    FullSheet("Поделиться контактом", { if (!busy) close() }) {
        // ShareContactSheetContent yields a function that is applied to the sheet's ColumnScope
        // receiver.
        ShareContactSheetContent(picker, nameState, phoneState, vm, room, close, errorState, busyState)(this)
    }
}

@Composable
fun ForwardSheet(room: Room, m: Message, s: AppState, vm: TeldalioViewModel, close: () -> Unit) {
    // Single-message form; forwards as a one-element batch, with completion defaulting to close.
    ForwardSheet(room = room, messages = listOf(m), s = s, vm = vm, close = close)
}

@Composable
fun ForwardSheet(
    room: Room,
    messages: List<Message>,
    s: AppState,
    vm: TeldalioViewModel,
    close: () -> Unit,
    onComplete: () -> Unit = close
) {
    // Destination search starts from the open chat's profile.
    val attempts = remember { MessageBatchAttempt() }
    // Profile, selection, failures and sent chats use plain remember, so unlike the query they are
    // not restored after a configuration change.
    val profileState = remember { mutableStateOf(room.profile.uuid) }
    val profile by profileState
    val queryState = rememberSaveable { mutableStateOf("") }
    val query by queryState
    val selected = remember { mutableStateOf(emptyMap<String, Room>()) }
    val sent = remember { mutableStateOf(setOf<String>()) }
    val failures = remember { mutableStateOf(mapOf<String, String>()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Seeded with the open profile's rooms, but the search effect empties it on its first run
    // until the search returns.
    var targets by remember { mutableStateOf(s.rooms.filter { it.profile.uuid == profile }) }
    val attempted = remember { mutableStateOf(setOf<String>()) }
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    // Recomputed on every recomposition from the current search results, all rooms, the profile
    // and whether the query is blank.
    val destinations = forwardDestinations(targets, s.rooms, profile, query.isBlank())
    // Search requests are debounced; a new profile or query cancels the pending one.
    LaunchedEffect(profile, query) {
        // A profile or query change cancels this block during the 500 ms wait and restarts it, so
        // forwardTargets runs only after input pauses; if the profile ID matches no profile,
        // targets stay empty.
        loading = true; error = null; targets = emptyList()
        try {
            delay(500)
            s.profiles.firstOrNull { it.uuid == profile }?.let { targets = vm.forwardTargets(it, query) }
        } catch (cancellation: CancellationException) {
            // Cancellation is control flow, not a failed search.
            throw cancellation
        }
        catch (e: Exception) { error = e.message }
        finally { loading = false }
    }
    // The title shows a count for batches, e.g. three messages give "Переслать сообщения · 3".
    FullSheet(
        if (messages.size == 1)
            "Переслать сообщение"
        else "Переслать сообщения · ${messages.size}",
        { if (!busy) close() }
    ) {
        // The states are passed as MutableState so the body writes selection, failures and
        // progress back into state owned by this sheet.
        ForwardSheetBody(
            room,
            messages,
            vm,
            destinations,
            attempts,
            onComplete,
            s,
            profileState,
            attempted,
            selected,
            failures,
            sent,
            queryState,
            loading,
            error,
            busyState
        )
    }
}

/**
 * The forward sheet's content: the profile, the chat search, the chats to choose and the send
 * button. Each chosen chat gets every message once; a chat that fails keeps its error and is
 * not tried again, and the sheet completes once every chosen chat has them all.
 */
@Composable
internal fun ColumnScope.ForwardSheetBody(
    room: Room,
    messages: List<Message>,
    vm: TeldalioViewModel,
    destinations: List<Room>,
    attempts: MessageBatchAttempt,
    onComplete: () -> Unit,
    s: AppState,
    profile: MutableState<String>,
    attempted: MutableState<Set<String>>,
    selected: MutableState<Map<String, Room>>,
    failures: MutableState<Map<String, String>>,
    sent: MutableState<Set<String>>,
    query: MutableState<String>,
    loading: Boolean,
    error: String?,
    busy: MutableState<Boolean>,
) {
    val p = LocalPalette.current
    val context = LocalContext.current
    // Only active profiles are offered, and the switcher appears only when there are at least two;
    // choosing one changes the profile state and so restarts the search.
    val profiles = s.profiles.filter { it.uuid in s.activeIds }
    if (profiles.size > 1) Row(Modifier.padding(top = 24.dp).horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        profiles.forEach { option ->
            Text(
                option.name,
                Modifier.clickable(enabled = !busy.value) { profile.value = option.uuid }.padding(vertical = 6.dp),
                color = if (option.uuid == profile.value) p.accent else p.secondary,
                fontWeight = if (option.uuid == profile.value) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
    SearchField(query.value, { query.value = it }, "Поиск чатов", Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
    error?.let { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
    // Rebuilt only when the destination list changes; it shares the same state objects as the send
    // loop.
    val item = remember(destinations) { ForwardSheetItem(destinations, busy, attempted, selected, failures, sent) }
    LazyColumn(Modifier.weight(1f).padding(horizontal = 16.dp).testTag("forward.targets")) {
        // Rows are keyed by room key so their item state follows the room when the list is
        // reordered or filtered.
        items(destinations.size, key = { destinations[it].key }) { index -> with(item) { invoke(index) } }
    }
    Button(
        onClick = {
            busy.value = true
            vm.launch {
                // busy was set before launching, so the button disables at once; the loop sends
                // every message to each selected chat in turn.
                try {
                    // Iterates the selection map as it stood when the loop began; the map is
                    // replaced, not mutated, on selection changes.
                    for (target in selected.value.values) {
                        for (message in messages) {
                            // Pairs that attempts refuses are skipped without being counted as
                            // failures.
                            if (!attempts.canAttempt(target.key, message.id)) continue
                            try {
                                vm.forward(context, room, target, message)
                                attempts.accept(target.key, message.id)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                // A failure is recorded against the chat and its explained message
                                // replaces any earlier one for that chat; the remaining messages
                                // for that chat still go through canAttempt.
                                attempts.fail(target.key)
                                failures.value += target.key to vm.explain(e)
                            }
                        }
                        attempted.value += target.key
                        // A chat counts as sent only when every message was accepted: with 3
                        // messages and 2 accepted it is marked attempted but not sent.
                        if (attempts.acceptedCount(target.key) == messages.size) sent.value += target.key
                    }
                    // Failures persist across runs within this sheet, so onComplete fires only
                    // when no run has recorded any failure.
                    selected.value = emptyMap()
                    if (failures.value.isEmpty()) onComplete()
                } finally {
                    // Runs on success, failure and cancellation alike, re-enabling the button and
                    // dismissal.
                    busy.value = false
                }
            }
        },
        modifier = Modifier.fillMaxWidth().padding(16.dp).testTag("forward.send"),
        enabled = selected.value.isNotEmpty() && !busy.value,
    ) {
        // The label shows how many chats are selected, e.g. "Переслать · 2".
        Text(if (selected.value.isEmpty()) "Выберите чаты" else "Переслать · ${selected.value.size}")
    }
}
