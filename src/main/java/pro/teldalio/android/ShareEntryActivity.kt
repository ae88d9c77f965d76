/*
 * Receives share intents, wraps a copy of each for MainActivity along with a delivery id, and
 * finishes right away. Intents that are not accepted as shares, or that were relaunched from
 * history, are dropped. The shared URIs are copied into clipData so the read-permission grant
 * reaches MainActivity, and any failure shows a toast instead.
 */
package pro.teldalio.android

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import java.util.UUID
import pro.teldalio.android.data.IncomingShareImport

class ShareEntryActivity : Activity() {
    private var deliveryId: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            if (!IncomingShareImport.accepts(intent)) return
            if (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return
            // On recreation, the saved id is reused so MainActivity's ledger sees the same
            // delivery rather than a new one.
            deliveryId = savedInstanceState?.getString(DELIVERY_ID) ?: UUID.randomUUID().toString()
            val target = Intent(this, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(PAYLOAD, Intent(intent))
                .putExtra(DELIVERY_ID, deliveryId)
            val sources = IncomingShareImport.uris(intent)
            // If the source has no clipData, one is built from the URIs: the first creates the
            // clip and the rest are added as items, and no URIs means null.
            target.clipData = intent.clipData ?: sources.firstOrNull()?.let {
                ClipData.newRawUri("Вложения", it).also { clip -> sources.drop(1).forEach { uri -> clip.addItem(ClipData.Item(uri)) } }
            }
            startActivity(target)
        } catch (_: Exception) {
            Toast.makeText(this, "Не удалось принять вложения. Повторите «Поделиться»", Toast.LENGTH_LONG).show()
        } finally { finish() }
    }
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(DELIVERY_ID, deliveryId)
        super.onSaveInstanceState(outState)
    }
    companion object { const val PAYLOAD = "pro.teldalio.android.share.payload"; const val DELIVERY_ID = "pro.teldalio.android.share.delivery" }
}
