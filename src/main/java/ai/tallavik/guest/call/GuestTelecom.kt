package ai.tallavik.guest.call

import ai.tallavik.guest.ErrorReporter
import ai.tallavik.guest.R
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.telecom.CallAudioState
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

/**
 * Tells Telecom about guest calls through a self-managed phone account, and keeps the
 * [GuestConnection] that [GuestConnectionService] handed out in step with the call.
 */
object GuestTelecom {
    @Volatile private var current: GuestConnection? = null

    val connection: GuestConnection? get() = current

    fun setConnection(connection: GuestConnection) {
        current = connection
        // Telecom can hand out an answered call's connection after the call went active.
        if (CallHub.phase == CallHub.Phase.Active) connection.setActive()
    }

    private fun account(context: Context): PhoneAccountHandle {
        val handle = PhoneAccountHandle(ComponentName(context, GuestConnectionService::class.java), "guest")
        context.getSystemService(TelecomManager::class.java).registerPhoneAccount(
            PhoneAccount.builder(handle, context.getString(R.string.app_name))
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .build()
        )
        return handle
    }

    /** Adds a new incoming call from [name]; a refusal (no permission) is reported. */
    fun incoming(context: Context, name: String) {
        try {
            val extras = Bundle()
            extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.fromParts(PhoneAccount.SCHEME_SIP, name, null))
            extras.putString("ai.tallavik.guest.NAME", name)
            context.getSystemService(TelecomManager::class.java).addNewIncomingCall(account(context), extras)
        } catch (error: Exception) {
            ErrorReporter.report("Telecom incoming", error)
        }
    }

    /** Places the outgoing call on the app's account; a refusal (no permission) is reported. */
    fun outgoing(context: Context) {
        try {
            val extras = Bundle()
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account(context))
            context.getSystemService(TelecomManager::class.java)
                .placeCall(Uri.fromParts(PhoneAccount.SCHEME_SIP, CallHub.staffName, null), extras)
        } catch (error: Exception) {
            ErrorReporter.report("Telecom outgoing", error)
        }
    }

    fun active() {
        current?.setActive()
    }

    /** Disconnects the call (by the far end or by this side), then destroys and forgets it. */
    fun ended(remoteDisconnect: Boolean) {
        val connection = current ?: return
        current = null
        connection.setDisconnected(DisconnectCause(if (remoteDisconnect) DisconnectCause.REMOTE else DisconnectCause.LOCAL))
        connection.destroy()
    }

    @Suppress("DEPRECATION")
    fun speaker(on: Boolean) {
        current?.setAudioRoute(if (on) CallAudioState.ROUTE_SPEAKER else CallAudioState.ROUTE_EARPIECE)
    }
}
