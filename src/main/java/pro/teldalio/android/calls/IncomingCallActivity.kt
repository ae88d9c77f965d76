package pro.teldalio.android.calls

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import pro.teldalio.android.TeldalioApplication
import pro.teldalio.android.ui.TeldalioTheme

/**
 * Full-screen incoming-call UI over the lock screen.
 */
class IncomingCallActivity : ComponentActivity() {
    /**
     * Reads the invitation id from the "teldalio.call" extra and looks it up in the application's
     * calls object. If no invitation is returned, the activity finishes before any content is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        val calls = (application as TeldalioApplication).calls
        // A missing extra becomes an empty id rather than null, so the lookup below decides
        // whether the screen stays.
        val id = intent.getStringExtra("teldalio.call") ?: ""
        if (calls.invitation(id) == null) {
            finish()
            return
        }
        setContent {
            // Starts from the same lookup and is refreshed by the polling loop below, so the name
            // and platform texts recompose when it changes. While it is null, both texts are
            // empty.
            var call by remember { mutableStateOf(calls.invitation(id)) }
            var permissionError by remember { mutableStateOf(false) }
            // Runs after the system permission dialog. If access is granted, the call is answered
            // and the screen closes. If it is denied, the screen stays open with the microphone
            // hint, and the user can still reject or tap answer again.
            val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
                if (granted) {
                    calls.answer(id)
                    finish()
                } else {
                    permissionError = true
                }
            }
            // Shared by the answer button and the "answer" extra. It calls calls.answer only once
            // RECORD_AUDIO is granted; otherwise it hands off to the launcher, whose callback
            // finishes the same path.
            fun answer() {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    calls.answer(id)
                    finish()
                } else {
                    permission.launch(Manifest.permission.RECORD_AUDIO)
                }
            }
            // The key is the activity's fixed id, so the effect starts once with the content and
            // is cancelled with the composition.
            LaunchedEffect(id) {
                // An intent with answer=true answers right away, before the first poll.
                if (intent.getBooleanExtra("answer", false)) answer()
                // Keep the screen while the invitation is pending and the native call has not taken it over.
                while (true) {
                    // Polls every 500 ms, so a change to the invitation is noticed at most one
                    // delay after it happens.
                    delay(500)
                    call = calls.invitation(id)
                    // The loop exits in two cases: calls.invitation no longer returns the
                    // invitation, or the current call state already refers to this invitation id.
                    // The call field is updated before the check, so the UI shows the latest
                    // lookup.
                    if (call == null || calls.state.value?.invitation?.id == id) {
                        finish()
                        return@LaunchedEffect
                    }
                }
            }

            TeldalioTheme("light") {
                Surface(modifier = Modifier.fillMaxSize()) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Text("Входящий звонок Teldalio", style = MaterialTheme.typography.titleLarge)
                        Spacer(Modifier.height(24.dp))
                        Text(call?.name ?: "", style = MaterialTheme.typography.headlineMedium)
                        Text(call?.platform?.uppercase().orEmpty())
                        // Shown only after a denied request, and it stays until the activity
                        // closes.
                        if (permissionError) {
                            Text("Для ответа разрешите доступ к микрофону в настройках приложения")
                        }
                        Spacer(Modifier.height(32.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                            // Rejecting reports to calls and closes immediately, without waiting
                            // for the polling loop.
                            Button(
                                onClick = {
                                    calls.reject(id)
                                    finish()
                                },
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = MaterialTheme.colorScheme.error,
                                ),
                            ) { Text("Отклонить") }
                            // May open the permission dialog instead of finishing at once.
                            Button(onClick = { answer() }) { Text("Ответить") }
                        }
                    }
                }
            }
        }
    }
}
