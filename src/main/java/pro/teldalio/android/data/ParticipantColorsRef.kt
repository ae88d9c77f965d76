/*
 * Exposes scheduleParticipantColors as a () -> Unit for callers that expect a plain function.
 */
package pro.teldalio.android.data

internal class ParticipantColorsRef(private val viewModel: TeldalioViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.scheduleParticipantColors()
    }
}
