/*
 * Adapts one self-managed Telecom call leg to CallController, tagging every forwarded system
 * callback (answer, reject, end, silence, mute and audio route changes) with this leg's id. Going
 * the other way, route pushes the app's speaker or earpiece choice back to the system. On API 34
 * and above route chooses from the endpoint list cached by onAvailableCallEndpointsChanged, so it
 * needs that callback to have run first; older releases use setAudioRoute instead.
 */
package pro.teldalio.android.calls

import android.os.Build
import android.os.OutcomeReceiver
import android.telecom.CallAudioState
import android.telecom.CallEndpoint
import android.telecom.CallEndpointException
import android.telecom.Connection
import pro.teldalio.android.push.CallInvitation

/** One system call leg, driven by [CallController] in both directions. */
class TeldalioConnection(private val calls: CallController, private val id: String) : Connection() {

    private var endpoints: List<CallEndpoint> = emptyList()

    init {
        connectionProperties = Connection.PROPERTY_SELF_MANAGED
        connectionCapabilities = Connection.CAPABILITY_MUTE
        audioModeIsVoip = true
    }

    override fun onShowIncomingCallUi() {
        // If the controller holds no invitation for this id, no incoming-call notification is
        // shown.
        calls.invitation(id)?.let(calls::notifyIncoming)
    }

    override fun onAnswer() = calls.answer(id)
    @Suppress("DEPRECATION")
    override fun onAnswer(videoState: Int) = calls.answer(id)
    override fun onReject() = calls.reject(id)
    override fun onDisconnect() = calls.end(id)
    override fun onAbort() = calls.end(id)
    override fun onSilence() = calls.silence(id)

    /**
     * This older callback reports mute and route together, while the callbacks below pass only one
     * of them to systemAudio.
     */
    @Deprecated("Deprecated in Java")
    override fun onCallAudioStateChanged(audioState: CallAudioState) =
        calls.systemAudio(id, muted = audioState.isMuted, speaker = audioState.route == CallAudioState.ROUTE_SPEAKER)

    override fun onMuteStateChanged(isMuted: Boolean) = calls.systemAudio(id, muted = isMuted)

    override fun onCallEndpointChanged(callEndpoint: CallEndpoint) {
        calls.systemAudio(id, speaker = callEndpoint.endpointType == CallEndpoint.TYPE_SPEAKER)
    }

    override fun onAvailableCallEndpointsChanged(availableEndpoints: MutableList<CallEndpoint>) {
        // A copy is kept so later changes to the system's list do not alter the cached endpoints.
        endpoints = availableEndpoints.toList()
    }

    fun route(speaker: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val type = if (speaker) CallEndpoint.TYPE_SPEAKER else CallEndpoint.TYPE_EARPIECE
            // For earpiece, the fallback is any non-speaker endpoint, such as a headset; with no
            // match route returns without changing anything.
            val target = endpoints.firstOrNull { it.endpointType == type }
                ?: endpoints.firstOrNull { !speaker && it.endpointType != CallEndpoint.TYPE_SPEAKER }
                ?: return
            // The executor runs the outcome callback inline, and the result is ignored.
            requestCallEndpointChange(target, { it.run() }, object : OutcomeReceiver<Void, CallEndpointException> {
                override fun onResult(result: Void?) = Unit
            })
        } else {
            @Suppress("DEPRECATION")
            setAudioRoute(if (speaker) CallAudioState.ROUTE_SPEAKER else CallAudioState.ROUTE_WIRED_OR_EARPIECE)
        }
    }
}
