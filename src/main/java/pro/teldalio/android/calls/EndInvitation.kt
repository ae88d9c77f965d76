/*
 * Ends the invitation with the given id through the controller's one-argument end.
 */
package pro.teldalio.android.calls

private fun endInvitation(controller: CallController, id: String) {
    controller.end(id)
}
