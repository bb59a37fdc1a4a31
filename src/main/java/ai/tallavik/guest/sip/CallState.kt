package ai.tallavik.guest.sip

/** The phases of the single call that [SipPhone] manages. */
enum class CallState { Idle, Dialing, RemoteRinging, Incoming, Active, Ended }
