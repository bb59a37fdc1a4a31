package ai.tallavik.guest.call

import android.content.Context
import android.content.Intent
import android.telecom.Connection

/**
 * One call known to Telecom. It forwards Telecom callbacks to [GuestCallService].
 */
class GuestConnection(private val context: Context) : Connection() {
    init {
        // Self-managed, so the app shows its own call UI instead of the system's.
        connectionProperties = PROPERTY_SELF_MANAGED
        connectionCapabilities = CAPABILITY_SUPPORT_HOLD or CAPABILITY_HOLD or CAPABILITY_MUTE
        audioModeIsVoip = true
    }

    /**
     * Each callback becomes an action sent to GuestCallService; this class holds no call state.
     */
    private fun send(action: String, block: Intent.() -> Unit = {}) =
        GuestCallService.send(context, action, block)

    override fun onAnswer() = send(GuestCallService.ACTION_ANSWER)
    /**
     * The video state is ignored, so every answer is treated the same.
     */
    override fun onAnswer(videoState: Int) = send(GuestCallService.ACTION_ANSWER)
    /**
     * Reject, disconnect and abort all map to the same hangup action.
     */
    override fun onReject() = send(GuestCallService.ACTION_HANGUP)

    /** The call was ended through Telecom: hang it up here too. */
    override fun onDisconnect() = send(GuestCallService.ACTION_HANGUP)

    /** Telecom aborted the call: hang it up. */
    override fun onAbort() = send(GuestCallService.ACTION_HANGUP)

    override fun onHold() = send(GuestCallService.ACTION_HOLD) { putExtra(GuestCallService.EXTRA_ON, true) }
    override fun onUnhold() = send(GuestCallService.ACTION_HOLD) { putExtra(GuestCallService.EXTRA_ON, false) }

    override fun onShowIncomingCallUi() {
        // Left empty: no incoming-call UI is shown from here.
    }
}
