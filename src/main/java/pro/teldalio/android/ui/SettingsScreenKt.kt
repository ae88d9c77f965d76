package pro.teldalio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.TeldalioViewModel

@Composable
fun SettingsScreen(s: AppState, vm: TeldalioViewModel, back: () -> Unit, profiles: () -> Unit) {
    val context = LocalContext.current
    // These flags are held with remember, so they survive recomposition but reset on a
    // configuration change.
    var wallpaper by remember { mutableStateOf(false) }
    var deletedContentBusy by remember { mutableStateOf(false) }
    var impersonate by remember { mutableStateOf(false) }
    var logout by remember { mutableStateOf(false) }
    var teamBusy by remember { mutableStateOf(false) }

    // Read here because the onSizeChanged callback is not composable and cannot read LocalDensity
    // itself.
    val density = LocalDensity.current
    // The header overlays the list; its measured height becomes the list's top padding.
    var headerHeight by remember { mutableStateOf(56.dp) }

    ChromeBackdropHost(background = LocalPalette.current.grouped) {
        Box(Modifier.fillMaxSize().background(LocalPalette.current.grouped).chromeBackdropSource()) {
            // The padding comes after verticalScroll, so it pads the scrolled content. The first
            // section starts below the header but can still scroll under it.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = headerHeight, bottom = 32.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Section("Внешний вид") {
                    ThemeSection(s, vm) { wallpaper = true }
                }
                Section("Профили") {
                    ProfilesSection(profiles, s)
                }
                Section("Чаты") {
                    ChatsSection(s, vm) { deletedContentBusy = true }
                }
                // The two team sections appear only when settings.admin is true.
                if (s.settings.admin) {
                    Section("Сообщения команды") {
                        CommandMessagesSection(s, vm) { teamBusy = true }
                    }
                    Section("Распределение чатов") {
                        ChatDistributionSection(s, vm) { teamBusy = true }
                    }
                }
                Section("Уведомления") {
                    NotificationsSection(s, vm, context)
                }
                Section("Аккаунт") {
                    AccountSection(s, vm, { impersonate = true }, { logout = true })
                }
                Text("Teldalio · 0.2.15-debug", Modifier.padding(32.dp), color = LocalPalette.current.secondary, fontSize = 12.sp)
            }
        }
        // Drawn after the scrolling Column, so the header paints on top of it. onSizeChanged
        // reports pixels, and converting with the captured density gives dp; for example, 112 px
        // at density 2 becomes 56.dp, which then becomes the list's top padding.
        Header("Настройки", back, false,
            modifier = Modifier.align(Alignment.TopCenter).onSizeChanged { headerHeight = with(density) { it.height.toDp() } },
            overlay = true)
    }

    if (wallpaper) WallpaperSheet(s, vm) { wallpaper = false }
    // Only the confirm button calls vm.logout(). Dismissing the dialog or pressing Cancel just
    // clears the flag.
    if (logout) AlertDialog(
        onDismissRequest = { logout = false },
        confirmButton = { TextButton({ vm.logout(); logout = false }, colors = neutralTextButtonColors()) { Text("Выйти") } },
        dismissButton = { TextButton({ logout = false }, colors = neutralTextButtonColors()) { Text("Отмена") } },
        title = { Text("Выйти из аккаунта?") },
    )
    if (impersonate) ImpersonationDialog(vm) { impersonate = false }
}
