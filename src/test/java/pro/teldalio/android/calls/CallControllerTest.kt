package pro.teldalio.android.calls

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.telecom.TelecomManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkManager
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.encodeToString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import pro.teldalio.android.TeldalioApplication
import pro.teldalio.android.data.SavedSession
import pro.teldalio.android.data.SecureStore
import pro.teldalio.android.data.wireJson
import pro.teldalio.android.media.VoiceRecorder
import pro.teldalio.android.push.CallInvitation
import pro.teldalio.android.push.accountBinding

@RunWith(AndroidJUnit4::class)
class CallControllerTest {
    private val app = ApplicationProvider.getApplicationContext<TeldalioApplication>()
    private val calls get() = app.calls
    private val telecom get() = shadowOf(app.getSystemService(TelecomManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun signIn() {
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        SecureStore(app).write(SecureStore.SESSION, wireJson.encodeToString(SavedSession("token-1")))
        calls.configure("token-1", setOf("profile-1"))
    }

    private fun invitation(profile: String = "profile-1", expires: Instant = Instant.now().plusSeconds(60)) =
        CallInvitation(UUID.randomUUID().toString(), profile, "tg", 3L, expires.toString(), name = "Анна")

    @Test
    fun validInvitationRingsAndPostsTheIncomingCallNotification() {
        val call = invitation()
        calls.receive(call)
        assertEquals(call, calls.invitation(call.id))
        // The host's part: Telecom binds the connection service and asks it to show the call.
        telecom.allowIncomingCall(telecom.onlyIncomingCall)!!.onShowIncomingCallUi()
        val posted = notifications.single()
        assertEquals("Анна", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(Notification.CATEGORY_CALL, posted.category)
    }

    @Test
    fun expiredOrForeignInvitationIsRefused() {
        val expired = invitation(expires = Instant.now().minusSeconds(1))
        val foreign = invitation(profile = "profile-2")
        calls.receive(expired)
        calls.receive(foreign)
        assertNull(calls.invitation(expired.id))
        assertNull(calls.invitation(foreign.id))
        assertTrue(telecom.allIncomingCalls.isEmpty())
    }

    @Test
    fun rejectFromTheNotificationEndsTheCallAndQueuesTheCleanup() {
        val call = invitation()
        calls.receive(call)
        calls.notifyIncoming(call)
        calls.actionIntent(call.id, "reject").send()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(calls.invitation(call.id))
        assertTrue(calls.terminal(call.id))
        assertTrue(notifications.isEmpty())
        assertEquals(listOf(CallCleanup(call.id, "profile-1", 3L, accountBinding("token-1"))), calls.saved.cleanup)
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("teldalio.calls.cleanup").get().isEmpty())
    }

    @Test
    fun voiceRecordingIsRefusedDuringACall() {
        calls.webCallId = "call-1"
        val failure = runCatching { VoiceRecorder(app).start() }.exceptionOrNull()
        assertEquals("Запись голосового недоступна во время звонка", failure?.message)
    }
}
