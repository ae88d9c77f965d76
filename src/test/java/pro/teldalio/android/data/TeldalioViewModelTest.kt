/*
 * Runs TeldalioViewModel under Robolectric against StubServer, which the @BeforeClass hook starts
 * once before any test. Each test signs in through signedInViewModel, then polls state with await
 * until the asynchronous load, socket push or timer result appears. The cases cover a session kept
 * only in memory, opening a chat and sending a text, a message pushed by the server, and a timed
 * mute that ends on the main looper's clock.
 */
package pro.teldalio.android.data

import android.content.Context
import pro.teldalio.android.await
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pro.teldalio.android.TeldalioApplication
import pro.teldalio.android.signedInViewModel
import pro.teldalio.stubs.StubServer

/** The view model against stubs/server, as the app's screens drive it. */
@RunWith(RobolectricTestRunner::class)
class TeldalioViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<TeldalioApplication>()

    /**
     * Returns every entry of the "teldalio.store" preferences file, so a test can search them for
     * a token in plain form.
     */
    private fun records() = app.getSharedPreferences("teldalio.store", Context.MODE_PRIVATE).all

    @Test
    fun rememberOffKeepsTheSessionOnlyInTheProcess() {
        val vm = signedInViewModel(remember = false)
        val token = vm.session!!.token
        // With remember off, SecureStore has no session and no stored value contains the token.
        assertNull(SecureStore(app).session())
        assertFalse(records().values.any { token in it.toString() })
        // A new view model of the same process restores the runtime session.
        val again = TeldalioViewModel(app)
        await("the restored chat list") { again.state.value.rooms.isNotEmpty() }
        assertEquals(token, again.session?.token)
    }

    @Test
    fun openingAChatLoadsItsHistoryAndASentTextComesBackConfirmed() {
        val vm = signedInViewModel()
        val room = vm.state.value.rooms.first { it.name == "Анна Ковалёва" }
        vm.open(room)
        await("the history") { vm.state.value.messages.isNotEmpty() && !vm.state.value.historyLoading }
        assertTrue(vm.state.value.messages.all { it.chatId == room.chatId })

        vm.setDraft("Счёт отправлен")
        vm.send()
        // send clears the draft at once and appends a pending own row before the server answers.
        assertEquals("", vm.state.value.draft)
        assertTrue(vm.state.value.messages.last().pending)
        // The socket's echo may come before the send's answer: the two rows become one when it arrives.
        await("the confirmation") { vm.state.value.messages.filter { it.text == "Счёт отправлен" }.let { it.size == 1 && !it[0].pending } }
        val sent = vm.state.value.messages.single { it.text == "Счёт отправлен" }
        assertTrue(sent.own && sent.id.isNotEmpty() && sent.failure.isEmpty())
    }

    @Test
    fun aMessageThePeerSendsArrivesOnTheChatSocket() {
        val vm = signedInViewModel()
        val room = vm.state.value.rooms.first { it.name == "Мария К." }
        vm.open(room)
        await("the history") { vm.state.value.messages.isNotEmpty() && !vm.state.value.historyLoading }
        // The socket opens after the chat list; give it a moment before the peer writes.
        val opened = System.currentTimeMillis() + 1500
        await("the socket") { System.currentTimeMillis() > opened }
        // The stub's incoming endpoint acts as the peer: posting a text for this profile and chat
        // makes the server push it to the app.
        val url = "https://messenger-api.example/stubs/incoming?profile_id=${room.profile.uuid}&chat_id=${room.chatId}"
        OkHttpClient().newCall(
            Request.Builder().url(url).post("""{"text":"Когда доставка?"}""".toRequestBody("application/json".toMediaType())).build(),
        ).execute().close()
        await("the pushed message") { vm.state.value.messages.any { it.text == "Когда доставка?" && !it.own } }
        // The pushed text must also become the room's last message.
        assertEquals("Когда доставка?", vm.state.value.rooms.first { it.key == room.key }.last?.text)
    }

    @Test
    fun aTimedMuteIsLiftedWhenItEnds() {
        val vm = signedInViewModel()
        val room = vm.state.value.rooms.first { it.name == "Мария К." }
        // mute is a suspend call, so it runs through the view model's launch.
        vm.launch { vm.mute(room, MuteDuration.HOUR.seconds) }
        await("the muted chat") { vm.state.value.rooms.first { it.key == room.key }.isMutedAt() }
        val tick = vm.state.value.chatPreferenceTick
        // After 59 minutes of looper time the tick has not moved. Two more minutes pass the hour,
        // and the tick rises by exactly one as the mute is lifted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59))
        assertEquals(tick, vm.state.value.chatPreferenceTick)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertEquals(tick + 1, vm.state.value.chatPreferenceTick)
        // A duration of 0 unmutes the chat.
        vm.launch { vm.mute(room, 0) }
        await("the chat unmuted") { !vm.state.value.rooms.first { it.key == room.key }.isMuted }
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun server() = StubServer.ensureStarted()
    }
}
