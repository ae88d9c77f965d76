/*
 * Fits the DisposableEffect body type: nothing happens on entry, and when the row leaves
 * composition its id is dropped from StickyDateCoordinates.
 */
package pro.teldalio.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import pro.teldalio.android.data.MessageRow

internal class RowDisposeEffect(
    private val coordinates: StickyDateCoordinates,
    private val row: MessageRow
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return scope.onDispose { coordinates.forget(row.id) }
    }
}
