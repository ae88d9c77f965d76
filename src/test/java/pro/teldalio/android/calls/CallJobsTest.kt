/*
 * Runs the call flow against StubServer with a real login token. The test itself delivers the
 * push, lets Telecom bind the connection and starts CallService. Each test rings through
 * ringByPush, which makes the server create a call and hands the matching push payload to
 * app.push. Answering goes through the Telecom shadow, then CallService, then the telecom focus. A
 * shadow microphone feeds a steady tone, and a listener on the shadow audio track records the
 * frames played back. Work that lands on the main looper is waited out by idling it in polling
 * loops. Cleanup that is queued for CallCleanupWorker is run in-process, and tearDown ends any
 * invitation left open.
 */
package pro.teldalio.android.calls

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.telecom.Connection
import android.telecom.TelecomManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkManager
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioTrack
import pro.teldalio.android.TeldalioApplication
import pro.teldalio.android.data.ApiException
import pro.teldalio.android.data.SavedSession
import pro.teldalio.android.data.SecureStore
import pro.teldalio.android.data.Settings
import pro.teldalio.android.data.TeldalioApi
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.call
import pro.teldalio.android.data.closeCall
import pro.teldalio.android.data.obj
import pro.teldalio.android.data.str
import pro.teldalio.android.data.wireJson
import pro.teldalio.stubs.StubServer

/** The call jobs against stubs/server; the test plays the host's part (push delivery, Telecom, the service start). */
@RunWith(AndroidJUnit4::class)
class CallJobsTest {
    private val app = ApplicationProvider.getApplicationContext<TeldalioApplication>()
    private val calls get() = app.calls
    private val telecom get() = shadowOf(app.getSystemService(TelecomManager::class.java))
    /**
     * A getter, so each check sees the notifications posted at that moment.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val base = "https://messenger-api.example"
    private lateinit var token: String
    /**
     * Frames arrive from the audio path while the test thread reads and clears the list, hence the
     * concurrent list.
     */
    private val played = CopyOnWriteArrayList<ByteArray>()
    /**
     * Each buffer is copied, so later writes into a reused array can't change frames already
     * recorded.
     */
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> played += data.copyOf() }

    @Before
    fun signIn() {
        StubServer.ensureStarted()
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A real login against StubServer supplies the token used for the session, push
        // configuration and direct API calls.
        token = runBlocking { TeldalioApi(base).login("demo@teldalio.example", "teldalio-demo") }
        SecureStore(app).write(SecureStore.SESSION, wireJson.encodeToString(SavedSession(token)))
        // The push account is configured for the profile that ringByPush rings, so incoming pushes
        // match it.
        app.push.configure(token, setOf("prof-tg-support"), Settings())
        // The microphone: a steady non-silent tone, 10 ms a read.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Every read fills the whole requested range with 1000 and reports it full. The 10 ms
            // sleep paces reads, so the sent audio is never silent unless the call mutes it.
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(10)
                audioData.fill(1_000, offsetInShorts, offsetInShorts + sizeInShorts)
                return sizeInShorts
            }
        })
        ShadowAudioTrack.addAudioDataListener(listener)
    }

    @After
    fun tearDown() {
        // Ends whatever invitation is still current, so no call carries into the next test.
        calls.state.value?.invitation?.id?.let(calls::end)
        ShadowAudioTrack.removeAudioDataListener(listener)
        ShadowAudioRecord.clearSource()
    }

    /**
     * Polls for up to 15 seconds, draining the main looper between checks because call work posts
     * its results there.
     */
    private fun idleUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The server rings, and the push it would send reaches the app (the host's part: FCM). */
    private fun ringByPush(expires: String? = null): JsonObject {
        // The server creates a call for prof-tg-support and returns it under "call".
        val rung = runBlocking {
            TeldalioApi(base, token).request("/stubs/ring", "POST", obj("name" to "Анна"), mapOf("profile_id" to "prof-tg-support"))
        }["call"] as JsonObject
        // Map plus keeps the later value, so a given expires_at replaces the server's. For
        // example, a 2020 date yields an already expired call.
        val call = if (expires == null) rung else JsonObject(rung + obj("expires_at" to expires))
        // The payload mirrors an incoming-call push, keyed to the saved account's registration id
        // so app.push accepts it.
        val payload = obj("registration_id" to app.push.saved.account!!.registration, "kind" to "incoming_call", "call" to call)
        app.push.receive(mapOf("payload" to payload.toString()))
        shadowOf(Looper.getMainLooper()).idle()
        return call
    }

    /** Telecom binds the connection service for the registered incoming call. */
    private fun connection(): Connection = telecom.allowIncomingCall(telecom.allIncomingCalls.last())!!

    /**
     * The cleanup was queued for CallCleanupWorker; the test runs its pass (WorkManager's one instance
     * stays bound to the first test's application).
     */
    private fun cleanedUp(): Boolean {
        // The cleanup must have been queued as unique work. The pass then runs directly, and the
        // result holds only when it succeeds and leaves no saved cleanup entries.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("teldalio.calls.cleanup").get().isNotEmpty())
        return runBlocking { calls.cleanup(abandon = false) } && calls.saved.cleanup.isEmpty()
    }

    /**
     * Set by answer() and used by the tests that stop or restart the service.
     */
    private lateinit var service: ServiceController<CallService>

    /**
     * Answers through the path the platform would take: ring, Telecom answer, the CallService
     * start that the answer requests, then the focus grant. It returns the call id once the phase
     * is active.
     */
    private fun answer(): String {
        val id = ringByPush().str("call_id")
        connection().onAnswer()
        val start = shadowOf(app).nextStartedService
        assertEquals(CallService::class.java.name, start.component?.className)
        // The service is built with the very intent the app started, so it receives the call the
        // app asked for.
        service = Robolectric.buildService(CallService::class.java, start).create().startCommand(0, 1)
        idleUntil("the connection set active") { calls.hasSystemConnection(id) && calls.state.value != null }
        // The test grants the Telecom audio focus here, after which the call is expected to reach
        // the active phase.
        calls.telecomFocus(true)
        idleUntil("the active phase") { calls.state.value?.phase == "active" }
        return id
    }

    @Test
    fun callPushRingsAndAnExpiredOneDoesNot() {
        val call = ringByPush()
        val id = call.str("call_id")
        assertNotNull(calls.invitation(id))
        // Telecom asks for the incoming UI, and the app posts one notification titled with the
        // caller's name.
        connection().onShowIncomingCallUi()
        val posted = notifications.single()
        assertEquals("Анна", posted.extras.getString(Notification.EXTRA_TITLE))
        // The full-screen intent must open IncomingCallActivity.
        assertEquals(IncomingCallActivity::class.java.name, shadowOf(posted.fullScreenIntent).savedIntent.component?.className)

        // An expiry in the past must produce neither an invitation nor a second Telecom call, so
        // the count stays at 1.
        val expired = ringByPush(expires = "2020-01-01T00:00:00Z").str("call_id")
        assertNull(calls.invitation(expired))
        assertEquals(1, telecom.allIncomingCalls.size)
    }

    @Test
    fun answeredCallSendsTheMicrophoneAndPlaysTheEchoAndMuteSendsSilence() {
        answer()
        // Any non-zero byte played proves the microphone tone came back through the echo.
        idleUntil("echoed audio") { played.any { frame -> frame.any { it != 0.toByte() } } }
        calls.mute()
        assertTrue(calls.state.value!!.muted)
        // Clearing, waiting 300 ms and clearing again drops frames already in flight before the
        // mute, so only audio sent after it is judged.
        played.clear()
        Thread.sleep(300)
        played.clear()
        idleUntil("echoed silence") { played.size >= 5 }
        // Five or more frames, all zero, show that mute sends silence rather than stopping audio.
        assertTrue(played.all { frame -> frame.all { it == 0.toByte() } })
    }

    @Test
    fun endingClearsTheNotificationAndTheService() {
        val id = answer()
        calls.end(id)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(calls.state.value)
        // Ending must request the stop of CallService; destroying it then lets the notification
        // check see the service's notification gone.
        assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
        assertTrue(notifications.isEmpty())
        assertTrue(cleanedUp())
    }

    @Test
    fun aStartForAStaleInvitationLeavesTheRunningCallAndItsService() {
        val id = answer()
        // A second start whose extra names an invitation other than the running call must be
        // ignored: the service keeps running and the current call is kept.
        service.withIntent(Intent(app, CallService::class.java).putExtra("teldalio.call", "stale")).startCommand(0, 2)
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        assertEquals(id, calls.state.value?.invitation?.id)
    }

    @Test
    fun declineFromTheNotificationReachesTheServerThroughTheCleanup() {
        val call = ringByPush()
        val id = call.str("call_id")
        // Posts the incoming-call notification whose reject action is fired next.
        calls.notifyIncoming(calls.invitation(id)!!)
        calls.actionIntent(id, "reject").send()
        shadowOf(Looper.getMainLooper()).idle()
        // The reject leaves the call terminal locally and queues the cleanup that tells the
        // server.
        assertTrue(calls.terminal(id) && cleanedUp())
        val failure = runCatching {
            runBlocking {
                // Granting the rejected call afterwards must fail with 410, which proves the
                // server already closed it.
                TeldalioApi(base, token).request("/messanger/calls/incoming/$id/grant", "POST",
                    obj("profile_uuid" to call.str("profile_uuid"), "revision" to call["revision"]!!))
            }
        }.exceptionOrNull()
        assertEquals(410, (failure as ApiException).httpCode)
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun callFromAChatOpensTheCallPageAndCloseCallClearsIt() {
        // A view model built directly and signed in with the demo account, without any activity.
        val vm = TeldalioViewModel(app)
        vm.login("demo@teldalio.example", "teldalio-demo", false)
        // Only rooms with a callerRecipient can be called, so the wait is for one of them.
        idleUntil("a chat to call") { vm.state.value.rooms.any { it.callerRecipient != null } }
        vm.call(vm.state.value.rooms.first { it.callerRecipient != null })
        idleUntil("the call page") { vm.state.value.call != null }
        val page = vm.state.value.call!!
        // The page URL must be the caller call path ending in the page's own id; the URL is the
        // assertion message on failure.
        assertTrue(page.url, page.url == "https://app.example/caller/call/${page.id}")
        // The web call id is shared with CallController, which is how voice recording knows a call
        // is running.
        assertEquals(page.id, calls.webCallId)
        // Closing clears both the page in the view model state and the controller's web call id.
        vm.closeCall()
        assertNull(vm.state.value.call)
        assertNull(calls.webCallId)
    }
}
