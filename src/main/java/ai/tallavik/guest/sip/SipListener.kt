package ai.tallavik.guest.sip

/** Callbacks from the SIP signaling. */
interface SipListener {
    fun onCall(state: CallState, number: String?, name: String?)
    fun onCallEnded(message: String?)
    fun onRegistration(ok: Boolean, message: String?)

    /** Video changes during the call. */
    fun onVideoChanged(active: Boolean, remote: Boolean, failed: Boolean) {}
}
