/*
 * Checks two rules of the call controller against a saved session configured for a single profile,
 * profile-1. An invitation for any other profile is dropped without reaching Telecom. While a web
 * call id is set, voice recording refuses to start, with a user-facing message.
 */
package pro.teldalio.android.calls

import android.telecom.TelecomManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkManager
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.encodeToString
import org.junit.Assert.assertEquals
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

@RunWith(AndroidJUnit4::class)
class CallControllerTest {
    private val app = ApplicationProvider.getApplicationContext<TeldalioApplication>()
    private val calls get() = app.calls
    private val telecom get() = shadowOf(app.getSystemService(TelecomManager::class.java))

    @Before
    fun signIn() {
        // WorkManager.initialize throws if called twice in a process, so it is initialized only
        // when no earlier test has done it.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        SecureStore(app).write(SecureStore.SESSION, wireJson.encodeToString(SavedSession("token-1")))
        calls.configure("token-1", setOf("profile-1"))
    }

    @Test
    fun anInvitationForAProfileNotSignedInIsRefused() {
        // The expiry is a minute ahead, so the only reason for refusal is that profile-2 isn't
        // among the configured profiles.
        val foreign = CallInvitation(UUID.randomUUID().toString(), "profile-2", "tg", 3L, Instant.now().plusSeconds(60).toString(), name = "Анна")
        calls.receive(foreign)
        assertNull(calls.invitation(foreign.id))
        // Refusal must also mean no incoming call was registered with Telecom.
        assertTrue(telecom.allIncomingCalls.isEmpty())
    }

    @Test
    fun voiceRecordingIsRefusedDuringACall() {
        // A set webCallId is what marks a call in progress here; no Telecom call is involved.
        calls.webCallId = "call-1"
        // runCatching turns the refusal into a value so its message can be compared.
        val failure = runCatching { VoiceRecorder(app).start() }.exceptionOrNull()
        assertEquals("Запись голосового недоступна во время звонка", failure?.message)
    }
}
