/*
 * Holds a debug-only choice of message arrival animation style, saved in private shared
 * preferences, and a replay request that message rows consume once per token. Unless the build is
 * a debug build and the constructor flag is true, choose and replay do nothing, and the style
 * stays LIFT.
 */
package pro.teldalio.android.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import pro.teldalio.android.BuildConfig

class MessageArrivalPreview(
    context: Context,
    enabled: Boolean = false,
) {
    private val preferences = context.getSharedPreferences("message-arrival-preview", Context.MODE_PRIVATE)
    private var consumed = 0

    val enabled = BuildConfig.DEBUG && enabled
    var style by mutableStateOf(
        if (this.enabled) {
            // An empty or unknown stored name makes valueOf throw, and runCatching turns that into
            // the LIFT default.
            runCatching { MessageArrivalStyle.valueOf(preferences.getString("style", "").orEmpty()) }
                .getOrDefault(MessageArrivalStyle.LIFT)
        } else {
            MessageArrivalStyle.LIFT
        },
    )
        private set
    var replayRow by mutableStateOf<String?>(null)
        private set
    var replayToken by mutableIntStateOf(0)
        private set

    fun choose(value: MessageArrivalStyle) {
        if (!enabled) return
        style = value
        preferences.edit().putString("style", value.name).apply()
    }

    fun replay(row: String?) {
        if (!enabled) return
        replayRow = row
        replayToken += 1
    }

    fun takeReplay(row: String, token: Int): Boolean {
        // A single consumed counter serves all rows. For example, after replay("a") raises the
        // token to 1, takeReplay("a", 1) is true, and a second call with token 1 is false.
        val matches = replayRow == row && token > consumed
        if (matches) consumed = token
        return matches
    }
}
