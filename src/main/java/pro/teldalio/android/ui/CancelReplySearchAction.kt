/*
 * Wraps the view model's reply-search cancellation as a no-argument callback object.
 */
package pro.teldalio.android.ui

import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.cancelReplySearch

private class CancelReplySearchAction(private val vm: TeldalioViewModel) : () -> Unit {
    override fun invoke() {
        vm.cancelReplySearch()
    }
}
