/*
 * Robolectric tests that sign into the demo account, open the settings screen and check what its
 * controls change elsewhere in the app: the chat list in the view model's state, the stored push
 * account and the channel of a posted notification. Every test starts from the same @Before steps:
 * grant notifications, sign in, open settings. Each test ends with rule.release(). The server
 * keeps profile choices between tests, so a test that changes one restores it before it finishes.
 */
package pro.teldalio.android.ui

import android.Manifest
import android.app.NotificationManager
import android.os.Bundle
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pro.teldalio.android.AppRule
import pro.teldalio.android.AppStart
import pro.teldalio.android.TeldalioApplication
import pro.teldalio.android.data.applyProfiles
import pro.teldalio.android.push.TeldalioMessagingService
import pro.teldalio.android.release
import pro.teldalio.android.signIn
import pro.teldalio.android.viewModel

/** What the settings and profiles screens change in the running app, signed in from MainActivity's start. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = AppStart.SCREEN)
class SettingsScreenTest {
    @get:Rule val rule: AppRule = AppStart.appRule()
    /**
     * A getter, so the application is looked up on each use.
     */
    private val app get() = ApplicationProvider.getApplicationContext<TeldalioApplication>()
    /**
     * Also a getter: the view model is fetched from the activity the rule currently holds, not
     * cached when the class is built.
     */
    private val vm get() = rule.activity.viewModel()
    /**
     * Room names in the state's current order, read fresh on each call, so the waitUntil loops
     * below poll live values.
     */
    private fun names() = vm.state.value.rooms.map { it.name }

    @Before
    fun settings() {
        // Granted before sign-in because the push test expects exactly one notification to be
        // posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        rule.signIn(AppStart.DEMO_EMAIL, AppStart.DEMO_PASSWORD)
        // The tag ends in the settings action's Russian label, so every test starts on the
        // settings screen.
        rule.onNodeWithTag("chatList.action.Настройки").performClick()
    }

    @After fun release() = rule.release()

    @Test
    fun choosingProfilesNarrowsTheChatList() {
        // first throws if the demo account has no profile with platform "tg", which fails the test
        // before any click.
        val telegram = vm.state.value.profiles.first { it.platform == "tg" }
        rule.onNodeWithText("Активные профили", substring = true).performScrollTo().performClick()
        rule.onNodeWithText(telegram.name).performClick()
        rule.onNodeWithText("Сохранить").performClick()
        // Waiting for rooms to be non-empty matters because none on an empty list is true, so
        // without it the assertion could pass on a list that has not reloaded yet.
        rule.waitUntil(20_000) { telegram.uuid !in vm.state.value.activeIds && vm.state.value.rooms.isNotEmpty() }
        assertTrue(vm.state.value.rooms.none { it.profile.uuid == telegram.uuid })
        // The server keeps the choice for the other tests of this class: give the profile back.
        rule.runOnUiThread { vm.launch { vm.applyProfiles(vm.state.value.activeIds + telegram.uuid) } }
        // Waits until the restored profile shows up in activeIds, so the next test starts with it
        // active.
        rule.waitUntil(20_000) { telegram.uuid in vm.state.value.activeIds }
    }

    @Test
    fun chatSettingsSortNarrowAndFilterTheChatList() {
        // After this click the check covers only unpinned rooms.
        rule.onNodeWithText("Закреплять непрочитанные чаты").performScrollTo().performClick()
        val unread = vm.state.value.rooms.filterNot { it.pinned }.map { it.unread > 0 }
        // Booleans sort with true first, so the list equals its descending sort only if every
        // unread room comes before every read one; [true, false, true] would fail.
        assertEquals(unread.sortedDescending(), unread)
        // it(0f) moves the slider to its lowest value. The wait below expects that value to hide a
        // chat whose last message is 25 hours old.
        rule.onNodeWithContentDescription("Показывать чаты за").performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0f) }
        // Новости магазина's last message is 25 hours old.
        rule.waitUntil(20_000) { "Новости магазина" !in names() }
        // The click flips the group switch; the wait expects the chat "Отдел продаж" to leave the
        // list.
        rule.onNodeWithText("Показывать группы").performScrollTo().performClick()
        rule.waitUntil(20_000) { "Отдел продаж" !in names() }
        // Checks the whole list and its order, so any extra room or any change in sorting fails.
        assertEquals(listOf("Сергей Орлов", "Мария К.", "Анна Ковалёва", "Пётр Сидоров <client@example.org>", "Дмитрий"), names())
    }

    @Test
    fun soundsTurnedOffMakeTheNextPushSilent() {
        rule.onNodeWithText("Звуки групповых чатов").performScrollTo().performClick()
        // Read right after the click with no wait, so the switch must reach app.push's stored
        // account at once.
        assertFalse(app.push.account()!!.groupSounds)
        rule.onNodeWithText("Звуки уведомлений").performScrollTo().performClick()
        // Puts the app in the background before the push arrives; the test then expects a
        // notification to be posted.
        rule.runOnUiThread { vm.foreground(false) }
        // The registration id and the room's profile and chat ids make the payload point at a real
        // room of the signed-in account.
        val (account, room) = app.push.account()!! to vm.state.value.rooms.first()
        // Robolectric builds and creates the service, and the message goes straight to
        // onMessageReceived. The whole payload is one JSON string under the "payload" key.
        Robolectric.buildService(TeldalioMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(Bundle().apply {
            putString("payload", """{"registration_id":"${account.registration}","profile_id":"${room.profile.uuid}","chat_id":"${room.chatId}",""" +
                """"message_id":"push-1","aps":{"alert":{"body":"Новое сообщение"},"sound":"default"}}""")
        }))
        // single() fails if no notification was posted or if more than one was.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The payload asks for the "default" sound, yet the silent channel is expected because
        // notification sounds were turned off above.
        assertEquals("teldalio.messages.silent", notification.channelId)
    }
}
