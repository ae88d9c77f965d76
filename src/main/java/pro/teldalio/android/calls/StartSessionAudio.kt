/*
 * Starts audio on the given native session and returns whatever startAudio returns.
 */
package pro.teldalio.android.calls

private fun startSessionAudio(session: NativeCallerSession) = session.startAudio()
