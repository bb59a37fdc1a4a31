/*
 * Builds the self-managed connection that Telecom asks for on incoming and outgoing calls, sets
 * its address and state, and registers it with GuestTelecom before returning it. The failure
 * callbacks do nothing.
 */
package ai.tallavik.guest.call

import android.net.Uri
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

/**
 * Telecom hands out [GuestConnection]s here.
 */
class GuestConnectionService : ConnectionService() {
    override fun onCreateIncomingConnection(
        account: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ): Connection {
        val conn = GuestConnection(applicationContext)
        // The caller's address comes from the incoming-call extras; a missing request or extra
        // leaves it null.
        val address = request?.extras?.getParcelable<Uri>(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS)
        conn.setAddress(address, TelecomManager.PRESENTATION_ALLOWED)
        // A display name is set only when the extra is present and not blank.
        request?.extras?.getString("ai.tallavik.guest.NAME")?.let {
            if (it.isNotBlank()) conn.setCallerDisplayName(it, TelecomManager.PRESENTATION_ALLOWED)
        }
        conn.setRinging()
        GuestTelecom.setConnection(conn)
        return conn
    }

    override fun onCreateOutgoingConnection(
        account: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ): Connection {
        val conn = GuestConnection(applicationContext)
        // Outgoing calls take their address from the request itself rather than from the extras.
        conn.setAddress(request?.address, TelecomManager.PRESENTATION_ALLOWED)
        conn.setDialing()
        GuestTelecom.setConnection(conn)
        return conn
    }

    override fun onCreateIncomingConnectionFailed(
        account: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ) {}

    override fun onCreateOutgoingConnectionFailed(
        account: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ) {}
}
