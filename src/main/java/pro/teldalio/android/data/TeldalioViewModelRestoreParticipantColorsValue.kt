/*
 * Restores participant colors by delegating to scheduleParticipantColors.
 */
package pro.teldalio.android.data

private fun TeldalioViewModel.restoreParticipantColorsValue() {
    scheduleParticipantColors()
}
