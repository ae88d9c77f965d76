/*
 * Renders the notification settings block inside a Compose column, reading current values from an
 * AppState and writing changes back through the view model's local and settings calls. Each
 * control builds a modified copy of the relevant state object and hands the whole copy over, so no
 * state is changed in place. Some rows are conditional: group sounds only while sounds are on, the
 * full-screen intent row only on API 34+ when that permission is missing, and the Xiaomi row only
 * on that manufacturer. Action rows launch system settings screens from the held Context.
 */
package pro.teldalio.android.ui

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.local
import pro.teldalio.android.data.settings

/**
 * Content is an extension on ColumnScope, so it can only be called from inside a Column's content
 * lambda.
 */
internal class NotificationsSection(
    private val s: AppState,
    private val vm: TeldalioViewModel,
    private val context: Context,
) {
    @Composable
    fun ColumnScope.Content() {
        Text("Счётчик на значке Teldalio", fontSize = 16.sp, modifier = Modifier.padding(top = 16.dp, bottom = 10.dp))
        val segments = listOf("Чаты", "Сообщения")
        // Maps the boolean onto the two segments: badgeMessages true selects index 1, false
        // selects index 0.
        val index = if (s.local.badgeMessages) 1 else 0
        // Keyed on s so the lambda is rebuilt whenever the state changes; otherwise copy() would
        // run on a stale captured state and undo other fields' changes. Index 1 sets badgeMessages
        // true, and any other index sets it false.
        val onSegment = remember(vm, s) {
            { value: Int ->
                vm.local(s.local.copy(badgeMessages = value == 1))
            }
        }
        Segments(segments, index, onSegment)
        Text(
            "Показывает, сколько чатов или сообщений вы ещё не прочитали. Учитываются только загруженные чаты выбранных профилей. Если непрочитанных нет, счётчик скрывается.",
            fontSize = 13.sp,
            lineHeight = 17.sp,
            color = LocalPalette.current.secondary,
            modifier = Modifier.padding(top = 8.dp, bottom = 12.dp)
        )

        DividerLine()

        SettingToggle(
            title = "Звуки уведомлений",
            checked = s.settings.sounds,
            onToggle = remember(vm, s) { { value -> vm.settings(s.settings.copy(sounds = value)) } }
        )
        // Hiding the group sounds toggle leaves its stored value untouched, so it reappears
        // unchanged when sounds are turned back on.
        if (s.settings.sounds) {
            DividerLine()
            SettingToggle(
                title = "Звуки групповых чатов",
                checked = s.settings.groupSounds,
                onToggle = remember(vm, s) { { value -> vm.settings(s.settings.copy(groupSounds = value)) } }
            )
        }

        DividerLine()

        Text("Громкость уведомлений", fontSize = 17.sp, modifier = Modifier.padding(top = 14.dp))
        // The slider shows s.local.volume and each seek writes the new value into a copy of the
        // local settings.
        CompactSlider(
            progress = s.local.volume,
            enabled = true,
            label = "Громкость уведомлений",
            onSeek = remember(vm, s) { { value -> vm.local(s.local.copy(volume = value)) } },
            color = LocalPalette.current.accent,
            modifier = Modifier.padding(vertical = 4.dp),
            steps = 19
        )

        DividerLine()

        ActionRow(
            title = "Системные уведомления",
            onClick = remember(context) {
                {
                    context.startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    )
                }
            }
        )

        // canUseFullScreenIntent exists only from API 34, so the guard keeps older devices from
        // calling it; the check reruns on each recomposition.
        if (Build.VERSION.SDK_INT >= 34) {
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            if (!notificationManager.canUseFullScreenIntent()) {
                DividerLine()
                ActionRow(
                    "Звонки на экране блокировки",
                    remember(context) {
                        {
                            context.startActivity(
                                Intent(
                                    Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                                    Uri.parse("package:${context.packageName}")
                                )
                            )
                        }
                    }
                )
            }
        }

        if (Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true)) {
            DividerLine()
            // Keyed on both context and the column scope, so the click handler is rebuilt if
            // either changes.
            ActionRow(
                "Показ звонков на Xiaomi",
                remember(context, this@Content) {
                    {
                        val permissions = Intent("miui.intent.action.APP_PERM_EDITOR")
                            .setPackage("com.miui.securitycenter")
                            .putExtra("extra_pkgname", context.packageName)
                        // Fall back to the app details screen when the MIUI permission editor can't be opened.
                        runCatching { context.startActivity(permissions) }.onFailure {
                            context.startActivity(
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:${context.packageName}")
                                )
                            )
                        }
                        // runCatching yields a Result, so the explicit Unit keeps the lambda's
                        // return type Unit as the click callback expects.
                        Unit
                    }
                },
                subtitle = "Разрешите экран блокировки и всплывающие окна в фоновом режиме"
            )
        }
    }

}
