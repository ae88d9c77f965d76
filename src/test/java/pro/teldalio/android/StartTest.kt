/*
 * Drives the app end to end through the launched MainActivity and the Compose test rule. It reads
 * the view model's state and the screen text, and queries the server through TeldalioApi to
 * confirm that changes reached it. Each test clears the saved preferences before the rule is
 * built, and releases the rule afterwards. Sign-in goes through AppStart's demo account, and the
 * tests that follow build on the rooms it loads. Asynchronous steps are waited out with
 * rule.waitUntil or await, each with a 20 second limit. Push tests call the messaging service
 * directly, in place of a delivery, and inspect the shadow NotificationManager.
 */
package pro.teldalio.android

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telecom.TelecomManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.SecureStore
import pro.teldalio.android.data.TeldalioApi
import pro.teldalio.android.data.mute
import pro.teldalio.android.push.TeldalioMessagingService

/** Signing in and out, profiles, renaming, shares and pushes from MainActivity's launcher start, against stubs/server. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = AppStart.SCREEN)
class StartTest {
    /**
     * The preferences are wiped before AppStart.appRule() is called, so the rule is created
     * against an empty store.
     */
    @get:Rule val rule: AppRule = run {
        // Each test starts from a fresh install: no saved session from the test before.
        ApplicationProvider.getApplicationContext<Application>().getSharedPreferences("teldalio.store", 0).edit().clear().commit()
        AppStart.appRule()
    }
    private val app get() = ApplicationProvider.getApplicationContext<TeldalioApplication>()
    /**
     * A getter, so each use reads the view model of whatever activity the rule holds at that
     * moment, not at construction.
     */
    private val vm get() = rule.activity.viewModel()

    /**
     * Runs after every test so the next test gets its own rule and activity.
     */
    @After fun release() = rule.release()

    /**
     * Uses the demo account that AppStart provides; the room-based tests below depend on the rooms
     * this account loads.
     */
    private fun signIn() = rule.signIn(AppStart.DEMO_EMAIL, AppStart.DEMO_PASSWORD)

    @Test
    fun theFirstStartCreatesCallsAndPushAndShowsTheSignInScreen() {
        // A `by lazy` property keeps its Lazy in a field named after the property plus a $delegate
        // suffix. Reading that field by reflection lets the test ask isInitialized() without
        // touching the property, which would create it.
        fun created(name: String) =
            (TeldalioApplication::class.java.getDeclaredField("$name\$delegate").apply { isAccessible = true }.get(app) as Lazy<*>).isInitialized()
        assertTrue(created("calls") && created("push"))
        // CallController's start registered its self-managed phone account.
        assertNotNull(app.getSystemService(TelecomManager::class.java).getPhoneAccount(app.calls.handle))
        // The sign-in screen's title text must be on screen, since no session was saved.
        assertTrue("Авторизация" in rule.screenText())
        assertFalse(vm.state.value.signedIn)
    }

    @Test
    fun signingInWithAPasswordShowsTheChatListAndAWrongOneTheError() {
        // A wrong password must leave signedIn false and show the error dialog. OK dismisses that
        // dialog before the real sign-in.
        rule.signIn(AppStart.DEMO_EMAIL, "wrong")
        assertFalse(vm.state.value.signedIn)
        assertTrue("Неверный email или пароль" in rule.screenText())
        rule.onNode(hasText("OK")).performClick()
        signIn()
        assertTrue(vm.state.value.signedIn)
        assertTrue(vm.state.value.rooms.isNotEmpty())
        // Remember me is on: the session is kept for the next start.
        assertEquals(vm.session, SecureStore(app).session())
    }

    @Test
    fun aProviderSignInComesBackThroughTheRedirect() {
        rule.onNode(hasText("Войти через Яндекс")).performClick()
        // nextStartedActivity pops the intent the provider button fired; its data is the provider
        // page the browser would open.
        val page = shadowOf(app).nextStartedActivity.data.toString()
        // The browser's part: the provider page redirects to the app's callback.
        val response = OkHttpClient.Builder().followRedirects(false).build().newCall(Request.Builder().url(page).build()).execute()
        val callback = response.use { it.header("Location")!! }
        // The callback comes back as an ACTION_VIEW intent, as a browser returning to the app
        // would deliver it.
        rule.deliver(Intent(Intent.ACTION_VIEW, Uri.parse(callback)))
        rule.waitUntil(20_000) { vm.state.value.signedIn }
        // The provider flag must be cleared once the sign-in completes, not just the signed-in
        // flag set.
        assertFalse(vm.state.value.oauthBusy)
    }

    @Test
    fun signingOutReturnsToTheSignInScreenAndRetiresThePushDevice() {
        signIn()
        // A signed-in session has a push account, which signing out must remove.
        assertTrue(app.push.account() != null)
        rule.onNode(hasTestTag("chatList.action.Настройки")).performClick()
        rule.onNode(hasText("Выйти")).performScrollTo().performClick()
        // The first tap on the sign-out text opens a confirmation dialog. This one, restricted to
        // a node inside a dialog, confirms it.
        rule.onNode(hasText("Выйти") and hasAnyAncestor(isDialog())).performClick()
        rule.waitUntil(20_000) { "Авторизация" in rule.screenText() }
        assertNull(app.push.account())
        // Signing out moves the push device into the retired list rather than just dropping it.
        assertTrue(app.push.saved.retired.isNotEmpty())
        assertNull(SecureStore(app).session())
    }

    @Test
    fun theSuperuserSignsInByUserIdAndReturns() {
        signIn()
        rule.onNode(hasTestTag("chatList.action.Настройки")).performClick()
        fun signInAs(id: String) {
            rule.onNode(hasText("Войти по ID пользователя")).performScrollTo().performClick()
            rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(id)
            rule.onNode(hasText("Войти")).performClick()
        }
        // An eleven-digit id is rejected with the invalid-id message. Cancel closes the dialog so
        // the next attempt starts fresh.
        signInAs("12345678901")
        rule.waitUntil(20_000) { "Некорректный ID пользователя" in rule.screenText() }
        rule.onNode(hasText("Отмена")).performClick()
        // A well-formed id with no matching user gives the not-found message instead.
        signInAs("99")
        rule.waitUntil(20_000) { "Пользователь не найден" in rule.screenText() }
        rule.onNode(hasText("Отмена")).performClick()
        signInAs("2")
        // The wait also requires busy to be false, so the name below is read only after the
        // switched account has finished loading.
        rule.waitUntil(20_000) { vm.state.value.account.id == "2" && !vm.state.value.busy }
        assertEquals("Иван Петров", vm.state.value.account.name)
        rule.onNode(hasText("Вернуться в кабинет Ольга Смирнова")).performScrollTo().performClick()
        // Returning restores account 1 and clears origin, which records the account the superuser
        // came from.
        rule.waitUntil(20_000) { vm.state.value.account.id == "1" && vm.state.value.origin == null }
    }

    @Test
    fun aChatRenamedFromItsMenuIsRenamedOnTheServer() {
        signIn()
        // A long press opens the chat's context menu.
        rule.onNode(hasText("Новости магазина")).performTouchInput { longClick() }
        rule.onNode(hasText("Переименовать")).performClick()
        val name = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        // A single space must leave Save disabled, so a blank name can't be submitted.
        name.performTextReplacement(" ")
        rule.onNode(hasText("Сохранить")).assertIsNotEnabled()
        name.performTextReplacement("Акции магазина")
        rule.onNode(hasText("Сохранить")).performClick()
        rule.waitUntil(20_000) { "Акции магазина" in rule.screenText() }
        // A separate API client with the session token searches the server, proving the rename
        // reached it and isn't only shown locally.
        val found = runBlocking { TeldalioApi("https://messenger-api.example", vm.session!!.token).chats(vm.state.value.profiles, 0, 0, search = "Акции") }
        assertTrue(found.toString().contains("Акции магазина"))
    }

    @Test
    fun aShareOfTextAndAFileLandsInTheChosenChat() {
        signIn()
        val file = File.createTempFile("share", ".txt").apply { writeText("вложение") }
        // The share intent is built from the temp file's path; the view model's incomingShare then
        // holds it until a chat is chosen.
        rule.share(AppStart.sendIntent(file.path))
        assertEquals(1, vm.incomingShare.value!!.files.size)
        val room = vm.state.value.rooms.first()
        // The chat picker is a dialog; matching within it avoids the same room name in the list
        // behind it.
        rule.onNode(hasText(room.name) and hasAnyAncestor(isDialog())).performClick()
        rule.onNode(hasText("Send")).performClick()
        // An empty outbox means the text and file have been sent; only then are the share and
        // selection checked.
        rule.waitUntil(20_000) { vm.outbox.isEmpty() }
        assertNull(vm.incomingShare.value)
        assertEquals(room.key, vm.state.value.selected?.key)
        val history = runBlocking { TeldalioApi("https://messenger-api.example", vm.session!!.token).history(room, 0) }
        // The server history must contain the attachment, not just the local state.
        assertTrue(history.toString().contains("Файл"))
    }

    @Test
    fun aPushRegistersTheDevicePostsANotificationAndItsTapOpensTheChat() {
        // The notification checks below depend on this permission being granted to the app.
        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn()
        // The service is built directly; its onNewToken and onMessageReceived calls stand for the
        // delivery from Firebase.
        val service = Robolectric.buildService(TeldalioMessagingService::class.java).create().get()
        service.onNewToken("firebase-token")
        // PushSyncWorker registers both devices with the server (204 confirms each).
        await("the devices registered") { app.push.account()!!.let { account -> account.devices.all { it.confirmed == account.version } } }
        // The view model is told the app is in the background before any push arrives; the test
        // then expects pushes to post notifications.
        rule.runOnUiThread { vm.foreground(false) }
        val account = app.push.account()!!
        // Destructuring takes the first two rooms: the first is pushed to normally, the second is
        // muted.
        val (room, muted) = vm.state.value.rooms
        // Each push carries a JSON payload string with the account's registration id and the
        // target's profile and chat ids, plus an alert whose title is the chat name.
        fun push(target: Room, id: String) = service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("payload", """{"registration_id":"${account.registration}","profile_id":"${target.profile.uuid}","chat_id":"${target.chatId}",""" +
                """"message_id":"$id","aps":{"alert":{"title":"${target.name}","body":"Новое сообщение"},"sound":"default"}}""")
        }))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The key in chatMutes joins the profile uuid and the chat id with a double underscore.
        val mute = "${muted.profile.uuid}__${muted.chatId}"
        rule.runOnUiThread { vm.launch { vm.mute(muted, 3_600) } }
        // The push settings change asynchronously, so the push is sent only once the mute key is
        // there; otherwise the empty-notifications check could pass or fail by timing.
        await("the mute reaches the push settings") { mute in app.push.account()!!.chatMutes }
        push(muted, "push-muted")
        assertTrue(notifications.allNotifications.isEmpty())
        // A mute length of 0 removes the mute, as the following wait shows.
        rule.runOnUiThread { vm.launch { vm.mute(muted, 0) } }
        await("the chat unmuted") { mute !in app.push.account()!!.chatMutes }
        push(room, "push-1")
        // single() also asserts that exactly one notification exists, so the muted push posted
        // nothing earlier.
        val notification = notifications.allNotifications.single()
        // savedIntent is the intent wrapped by the notification's content PendingIntent;
        // delivering it plays the tap.
        val tap = shadowOf(notification.contentIntent).savedIntent
        rule.deliver(tap)
        rule.waitUntil(20_000) { vm.state.value.selected?.key == room.key }
    }

    @Test
    fun theOfflineFixtureShowsItsRooms() {
        // A separate activity started with the diagnostics extra shows its fixture rooms without
        // any sign-in.
        val controller = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("teldalio.diagnostics", "light"),
        ).setup()
        val rooms = controller.get().viewModel().state.value.rooms.map { it.name }
        assertTrue("Анна Смирнова" in rooms)
    }
}
