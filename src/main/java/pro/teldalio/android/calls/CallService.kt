/*
 * Runs the Android foreground service for one call. A start intent that names a known invitation
 * promotes the service to a phone-call foreground service, then begins that call. microphone()
 * adds the microphone type, and refresh() reposts the notification under the same id. Destroying
 * the service ends whatever call the state still holds. The running instance sits in a static
 * field so other code can reach it.
 */
package pro.teldalio.android.calls

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
import android.os.IBinder

import androidx.core.app.ServiceCompat

import pro.teldalio.android.TeldalioApplication

class CallService : Service() {
    companion object {
        const val NOTIFICATION = 30
        private var current: CallService? = null
        fun getCurrent(): CallService? = current
    }
    override fun onBind(intent: Intent?): IBinder? = null
    private val calls get() = (application as TeldalioApplication).calls
    override fun onCreate() {
        super.onCreate()
        current = this
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val id = intent?.getStringExtra("teldalio.call")
        // Without a known invitation and no active call the service stops before ever calling startForeground.
        if (id == null || calls.invitation(id) == null) {
            // If the intent's id is unknown but a call is already in progress, the service keeps
            // running.
            if (calls.state.value?.invitation == null) stopSelf()
            return START_NOT_STICKY
        }
        ServiceCompat.startForeground(this, NOTIFICATION, calls.ongoingNotification(), FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        calls.begin(id)
        return START_NOT_STICKY
    }
    /**
     * Promotes the service again with the microphone type added, and reuses the same notification
     * id so the shown notification is replaced.
     */
    fun microphone() = ServiceCompat.startForeground(this, NOTIFICATION, calls.ongoingNotification(),
        FOREGROUND_SERVICE_TYPE_PHONE_CALL or FOREGROUND_SERVICE_TYPE_MICROPHONE)
    fun refresh() = getSystemService(NotificationManager::class.java).notify(NOTIFICATION, calls.ongoingNotification())
    override fun onDestroy() {
        // The reference is cleared only if it still points here, so a newer instance that replaced
        // it is kept.
        if (current == this) current = null
        calls.state.value?.invitation?.id?.let(calls::end)
        super.onDestroy()
    }
}
