package ai.tallavik.guest.sip

/**
 * A short tag that identifies this instance in SIP messages.
 */
object SipIdentity {
    @Volatile var tag = ""
}
