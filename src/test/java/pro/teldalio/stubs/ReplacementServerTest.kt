package pro.teldalio.stubs

import android.app.Application
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pro.teldalio.android.data.ApiException
import pro.teldalio.android.data.Message
import pro.teldalio.android.data.OutboxItem
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioApi
import pro.teldalio.android.data.array
import pro.teldalio.android.data.child
import pro.teldalio.android.data.str
import pro.teldalio.android.data.wireJson

/** The app's TeldalioApi against stubs/server, reached by its real host names (stubs/hosts, stubs/tls). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReplacementServerTest {
    private val base = "https://messenger-api.example"

    private fun signIn() = runBlocking { TeldalioApi(base, TeldalioApi(base).login("demo@teldalio.example", "teldalio-demo")) }

    private fun room(api: TeldalioApi, name: String): Room = runBlocking {
        val profiles = api.active().first
        api.chats(profiles, 0, 7).array("chats").mapNotNull { Room.decode(it as JsonObject) }.first { it.name == name }
    }

    @Test
    fun signInRefusesAWrongPasswordAndTheTokenReadsProfilesAndChats() = runBlocking {
        try {
            TeldalioApi(base).login("demo@teldalio.example", "wrong")
            fail("a wrong password signed in")
        } catch (e: ApiException) {
            assertEquals(401, e.httpCode)
        }
        val api = signIn()
        assertTrue(api.active().first.map { it.platform }.containsAll(listOf("wz", "tg", "max", "email")))
        assertTrue(room(api, "Отдел продаж").group)
        try {
            TeldalioApi(base, "not-a-session").active()
            fail("a made-up token was accepted")
        } catch (e: ApiException) {
            assertEquals(401, e.httpCode)
        }
    }

    @Test
    fun aSentMessageComesBackFromHistoryAndOnTheChatSocket() = runBlocking {
        val api = signIn()
        val room = room(api, "Анна Ковалёва")
        val events = LinkedBlockingQueue<String>()
        val socket = api.client.newWebSocket(
            Request.Builder().url("wss://messenger-api.example/chatws/socket").header("Authorization", api.token).build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) { events += "{}" }
                override fun onMessage(webSocket: WebSocket, text: String) { events += text }
            },
        )
        try {
            assertEquals("{}", events.poll(5, TimeUnit.SECONDS))
            val sent = api.send(OutboxItem(localId = "test-send-1", room = room, text = "Доставка 300 ₽"), deviceId = "test-device")
            val history = api.history(room, 0).array("messages").map { Message.decode(it as JsonObject, room.profile.uuid, room.chatId) }
            assertEquals("Доставка 300 ₽", history.first { it.id == sent.str("message_id") }.text)
            val seen = generateSequence { events.poll(5, TimeUnit.SECONDS) }.map { wireJson.parseToJsonElement(it) as JsonObject }
                .first { it.str("event") == "message" }
            assertEquals("Доставка 300 ₽", Message.decode(seen.child("message")).text)
        } finally {
            socket.cancel()
        }
    }

    @Test
    fun aPinnedMessageShowsInPinnedMessages() = runBlocking {
        val api = signIn()
        val room = room(api, "Сергей Орлов")
        val message = api.history(room, 0).array("messages").map { Message.decode(it as JsonObject, room.profile.uuid, room.chatId) }
            .first { it.id == "wa-sergey-1" }
        assertTrue("wa-sergey-1" in api.setMessagePinned(room, message, true).map { it.id })
        assertTrue("wa-sergey-1" in api.pinnedMessages(room).map { it.id })
        assertFalse("wa-sergey-1" in api.setMessagePinned(room, message, false).map { it.id })
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun server() = StubServer.ensureStarted()
    }
}
