package pro.teldalio.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CancelPresentation
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.Normalizer
import java.util.Locale
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.Channel
import pro.teldalio.android.data.Profile
import pro.teldalio.android.data.SessionRepository
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.applyProfiles
import pro.teldalio.android.data.impersonate
import pro.teldalio.android.data.sessionRepository

// Admin-only dialog: asks for a numeric user ID and opens that user's cabinet.
@Composable
fun ImpersonationDialog(vm: TeldalioViewModel, close: () -> Unit) {
    // These values last across recompositions but are held only while the dialog stays in the
    // composition.
    var userId by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Null means no error line is shown.
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = { if (!busy) close() },
        title = { Text("Войти в аккаунт") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    text = "Только для администратора. Откроется кабинет пользователя с указанным ID.",
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                    color = LocalPalette.current.secondary,
                )
                // Typing clears any earlier error, so an old message never sits under a new ID.
                OutlinedTextField(
                    value = userId,
                    onValueChange = {
                        userId = it
                        error = null
                    },
                    label = { Text("ID пользователя") },
                    placeholder = { Text("напр. 37") },
                    singleLine = true,
                    enabled = !busy,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )

                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
                if (busy) Text("Выполняем вход…")
            }
        },
        confirmButton = {
            // Both dialog buttons use the neutral text button colors.
            TextButton(
                colors = neutralTextButtonColors(),
                enabled = !busy && userId.matches(Regex("[1-9][0-9]*")),
                onClick = {
                    vm.launch {
                        // This flag greys out the field and both buttons and makes outside taps
                        // ignored, so nothing can be edited or dismissed while the request runs.
                        busy = true
                        error = null
                        // The button is enabled only when the text matches [1-9][0-9]*, so it is
                        // non-empty digits with no leading zero, like "37".
                        val id = userId.toIntOrNull()
                        if (id == null) {
                            busy = false
                            error = "Некорректный ID пользователя"
                        } else when (val r = vm.sessionRepository.impersonateUser(id)) {
                            is SessionRepository.ImpersonationResult.Ok -> close()
                            is SessionRepository.ImpersonationResult.Error -> {
                                // Only the error path clears the flag. On success the dialog
                                // closes instead, so there is no state left to reset.
                                busy = false
                                error = r.message
                            }
                        }
                    }
                },
            ) { confirmLabel() }
        },
        dismissButton = {
            TextButton(
                colors = neutralTextButtonColors(),
                enabled = !busy,
                onClick = close,
            ) { cancelLabel() }
        },
    )
}

@Composable
private fun confirmLabel() = Text("Войти")

@Composable
private fun cancelLabel() = Text("Отмена")

// Strips diacritics and lowercases, so search ignores accents and case.
private fun searchable(text: String): String =
    Regex("\\p{M}+").replace(Normalizer.normalize(text, Normalizer.Form.NFD), "").lowercase(Locale.ROOT)

@Composable
fun ProfilesScreen(s: AppState, vm: TeldalioViewModel, close: () -> Unit) {
    // Seeded once from s.activeIds and not re-keyed, so a later change to activeIds keeps the
    // user's edits; dirty then compares the edits against the new activeIds.
    var selected by remember { mutableStateOf(s.activeIds) }
    var query by rememberSaveable { mutableStateOf("") }
    var onlySelected by rememberSaveable { mutableStateOf(false) }
    var channels by remember { mutableStateOf(emptySet<String>()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var discard by remember { mutableStateOf(false) }
    val dirty = selected != s.activeIds
    // Unsaved edits always go through the discard dialog; with none, leaving is blocked only while
    // a save is running.
    val requestClose = {
        if (dirty) discard = true else if (!busy) close()
    }

    BackHandler { requestClose() }
    // Duplicate uuids are dropped because uuid is the LazyColumn item key, which must be unique.
    // Sorting by lowercased name, then uuid, keeps equal names in a fixed order.
    val prepared = remember(s.profiles) {
        s.profiles
            .distinctBy { it.uuid }
            .sortedWith(
                compareBy<Profile> { it.name.lowercase(Locale.ROOT) }.thenBy { it.uuid }
            )
            .map { profile ->
                profile to searchable(
                    "${profile.name} ${profile.phone} ${profile.uuid} ${profile.phone.filter { it.isDigit() }}"
                )
            }
    }
    // Recomputed when the query, the profile list, the selection or any filter changes, since each
    // one can change which rows pass.
    val visible = remember(query, prepared, selected, onlySelected, channels) {
        // The query is normalized like the stored text, so accents and case are ignored on both
        // sides. A blank query yields no tokens, and all() over no tokens is true, so every
        // profile passes the text check.
        val search = searchable(query).split(Regex("\\s+")).filter { it.isNotBlank() }
        // Every token must match, so "anna 999" needs both words. A token like "123-45" has five
        // digits and also matches against the phone's digits alone. A token with fewer than three
        // digits is matched only as text.
        prepared
            .filter { (profile, text) ->
                (!onlySelected || selected.contains(profile.uuid)) &&
                    (channels.isEmpty() || channels.contains(profile.platform)) &&
                    search.all { token ->
                        // Tokens with at least 3 digits also match the phone number ignoring formatting.
                        text.contains(token) ||
                            (token.filter { it.isDigit() }
                                .takeIf { it.length >= 3 }
                                ?.let { digits -> profile.phone.filter { it.isDigit() }.contains(digits) }
                                ?: false)
                    }
            }
            .map { it.first }
    }
    val density = LocalDensity.current
    // Height of the floating header, used to push the list below it.
    var headerHeight by remember { mutableStateOf(48.dp) }
    ChromeBackdropHost(
        Modifier.fillMaxSize().background(LocalPalette.current.grouped),
        LocalPalette.current.grouped
    ) {
        // Top padding is the header's measured height, so the first rows start below the floating
        // header instead of under it.
        Column(Modifier.fillMaxSize().chromeBackdropSource().padding(top = headerHeight)) {
            SearchField(
                query,
                { query = it },
                "Имя, телефон или ID",
                Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
                LocalPalette.current.card
            )
            Box(Modifier.padding(horizontal = 20.dp, vertical = 4.dp)) {
                Segments(listOf("Все", "Выбраны"), if (onlySelected) 1 else 0) {
                    onlySelected = it == 1
                }
            }
            Row(
                Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // A chip is shown only for channels that at least one profile uses. With no chip
                // selected, the channel filter lets every profile through.
                Channel.entries
                    .filter { channel -> s.profiles.any { it.platform == channel.code } }
                    .forEach { channel ->
                        FilterChip(
                            channels.contains(channel.code),
                            {
                                channels = if (channels.contains(channel.code)) {
                                    channels - channel.code
                                } else {
                                    channels + channel.code
                                }
                            },
                            { Text(channel.code) },
                            leadingIcon = { PlatformIcon(channel, 18.dp) },
                            shape = RoundedCornerShape(30.dp)
                        )
                    }
            }
            Text(
                "Найдено: ${visible.size}",
                color = LocalPalette.current.secondary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 28.dp, vertical = 8.dp)
            )
            error?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(horizontal = 20.dp)
                )
            }
            LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 12.dp)
            ) {
                if (visible.isEmpty()) item { }
                // The uuid key is unique here because prepared drops duplicates.
                items(visible, key = { it.uuid }) { profile ->
                    ProfileRow(profile, selected.contains(profile.uuid), enabled = !busy) {
                        selected = if (selected.contains(profile.uuid)) {
                            selected - profile.uuid
                        } else {
                            selected + profile.uuid
                        }
                    }
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(LocalPalette.current.card)
                    .padding(20.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    // Counts every selected id, including ones hidden by the current search or
                    // filters.
                    Text(
                        "Выбрано ${selected.size} из ${s.profiles.size}",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        "Изменения сохранятся после применения",
                        color = LocalPalette.current.secondary,
                        fontSize = 12.sp
                    )
                }
                // Clears the whole selection, not just the rows currently visible.
                Glyph(
                    Icons.Outlined.CancelPresentation,
                    "Снять выбор со всех",
                    { selected = emptySet() },
                    enabled = selected.isNotEmpty() && !busy
                )
            }
        }
        // Declared after the content, so the header draws on top of it. Its measured pixel height
        // is turned into dp and fed back as the content's top padding.
        Row(
            Modifier
                .align(Alignment.TopCenter)
                .onSizeChanged { headerHeight = with(density) { it.height.toDp() } }
                .fillMaxWidth()
                .frostedBar()
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.frostedControl()) {
                TextButton(
                    onClick = requestClose,
                    enabled = !busy,
                    colors = neutralTextButtonColors()
                ) {
                    Text("Отмена")
                }
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                Text(
                    "Профили",
                    Modifier.frostedControl().padding(horizontal = 14.dp, vertical = 8.dp),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Box(Modifier.frostedControl()) {
                TextButton(
                    onClick = {
                        vm.launch {
                            // While busy is set, the row toggles, the cancel button and a second
                            // save are disabled, and requestClose stays open.
                            busy = true
                            error = null
                            try {
                                // The screen closes only after applyProfiles returns. On an
                                // exception it stays open with the message shown, and a null
                                // message shows no text. The finally block always clears busy.
                                vm.applyProfiles(selected)
                                close()
                            } catch (e: Exception) {
                                error = e.message
                            } finally {
                                busy = false
                            }
                        }
                    },
                    enabled = dirty && !busy,
                    colors = neutralTextButtonColors()
                ) {
                    if (busy) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    } else {
                        Text("Сохранить")
                    }
                }
            }
        }
    }
    // Confirming leaves without applying, so the edits in selected are lost.
    if (discard) {
        AlertDialog(
            onDismissRequest = { discard = false },
            confirmButton = {
                TextButton(onClick = close, colors = neutralTextButtonColors()) { Text("Выйти") }
            },
            dismissButton = {
                TextButton(onClick = { discard = false }, colors = neutralTextButtonColors()) { Text("Отмена") }
            },
            title = { Text("Изменения будут отменены") }
        )
    }
}

@Composable
private fun ImpersonationDialog(
    setId: String?,
    vm: TeldalioViewModel,
    closeProfiles: () -> Unit,
    close: () -> Unit
) {
    // When setId is given, the field is disabled and keeps that id. Otherwise the input is trimmed
    // on every change, so stray spaces never enter the id.
    var id by remember { mutableStateOf(setId ?: "") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { if (!busy) close() },
        title = { Text(if (setId == null) "Войти в профиль" else "Сменить профиль") },
        text = {
            Column {
                // Confirm is enabled only for 5 to 12 digits, for example 12345.
                OutlinedTextField(
                    id,
                    { id = it.trim() },
                    label = { Text("ID пользователя") },
                    singleLine = true,
                    enabled = setId == null && !busy,
                    modifier = Modifier.fillMaxWidth()
                )
                error?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    busy = true
                    vm.launch {
                        // On success busy is cleared first, then both the profiles screen and this
                        // dialog close. On failure the dialog stays open with the message, and a
                        // null message shows no text. Because busy is set before launching, a
                        // second tap cannot start another call.
                        try {
                            vm.impersonate(id)
                            busy = false
                            closeProfiles()
                            close()
                        } catch (e: Exception) {
                            busy = false
                            error = e.message
                        }
                    }
                },
                enabled = id.matches(Regex("""\d{5,12}""")) && !busy
            ) {
                Text(if (setId == null) "Войти" else "Сменить")
            }
        },
        dismissButton = {
            TextButton(onClick = { if (!busy) close() }) { Text("Отмена") }
        }
    )
}
