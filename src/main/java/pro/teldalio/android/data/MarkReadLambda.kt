/*
 * Marks a room read, then reports success when the room's key is absent from readErrors.
 */
package pro.teldalio.android.data

internal class MarkReadLambda(private val viewModel: TeldalioViewModel) {
    suspend operator fun invoke(room: Room): Boolean {
        viewModel.markRead(room)
        return room.key !in viewModel._state.value.readErrors
    }
}
