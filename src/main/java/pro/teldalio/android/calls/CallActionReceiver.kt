package pro.teldalio.android.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import pro.teldalio.android.TeldalioApplication

/**
 * The call notifications' actions: "reject" on a ringing call, "end" on the ongoing one.
 */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra("teldalio.call") ?: return
        val calls = (context.applicationContext as TeldalioApplication).calls
        when (intent.action) {
            "reject" -> calls.reject(id)
            "end" -> calls.end(id)
        }
    }
}
