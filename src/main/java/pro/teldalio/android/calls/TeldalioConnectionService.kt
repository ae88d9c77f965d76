/*
 * Connects Telecom's incoming-call requests to the app's CallController, which it reaches through
 * TeldalioApplication. Each request carries the call id in the "teldalio.call" extra, and a
 * TeldalioConnection is returned only if the controller binds it. When Telecom fails to create the
 * connection, the call is ended as remote. Focus changes are reported to the controller, and a
 * focus loss is also handed back to Telecom.
 */
package pro.teldalio.android.calls

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import pro.teldalio.android.TeldalioApplication

/** Binds system call legs to [CallController]. */
class TeldalioConnectionService : ConnectionService() {

    override fun onConnectionServiceFocusGained() =
        (application as TeldalioApplication).calls.telecomFocus(true)

    override fun onConnectionServiceFocusLost() {
        (application as TeldalioApplication).calls.telecomFocus(false)
        connectionServiceFocusReleased()
    }

    override fun onCreateIncomingConnection(
        account: PhoneAccountHandle?,
        request: ConnectionRequest,
    ): Connection {
        val calls = (application as TeldalioApplication).calls
        // A missing "teldalio.call" extra yields an empty id; bind decides whether that is accepted.
        val id = request.extras?.getString("teldalio.call").orEmpty()
        val connection = TeldalioConnection(calls, id)
        return if (calls.bind(id, connection)) {
            connection
        } else {
            // Binding refused: hand back a cancelled, failed connection.
            Connection.createFailedConnection(DisconnectCause(DisconnectCause.CANCELED))
        }
    }

    override fun onCreateIncomingConnectionFailed(
        account: PhoneAccountHandle?,
        request: ConnectionRequest,
    ) {
        (application as TeldalioApplication).calls
            .end(request.extras?.getString("teldalio.call") ?: return, remote = true)
    }
}
