/*
 * Keeps one extension registered with a single SIP server over UDP and runs at most one call at a
 * time, with optional video: placing, answering, holding, transferring and ending it. Outgoing
 * requests go through startTx, which stores a ClientTx keyed by Via branch and sends the bytes.
 * receiveLoop parses datagrams from the server's address, passes responses through onResponse to
 * that transaction's callback, and hands requests to onRequest. A scheduled tick every 100 ms
 * retransmits unanswered requests, expires transactions, re-sends an unacknowledged INVITE 2xx,
 * renews the registration and drops calls whose audio has stopped. The call field and transaction
 * table are shared by the receive thread, the ticker and callers and are changed under the one
 * lock object; start must run before anything else, and close stops the threads and the socket.
 */
package ai.tallavik.guest.sip

import ai.tallavik.guest.BuildConfig
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Registers as one extension and manages a single call.
 *
 * All signalling runs on one datagram socket; a small scheduler retransmits
 * requests, refreshes the registration and times out client transactions.
 * Methods are synchronized where they touch call state.
 */
class SipPhone(
    private val server: String,
    private val serverPort: Int,
    private val extension: String,
    private val password: String,
    displayName: String?,
    private val local: String,
    private val listener: SipListener,
) {
    /** Called with each video frame received from the other side. */
    @Volatile var onVideoFrame: ((nals: List<ByteArray>, timestamp: Long) -> Unit)? = null
    /**
     * Falls back to the extension when no name is given; it is always written quoted through
     * quote.
     */
    private val displayName = displayName ?: extension
    /**
     * Resolved once, at construction, so an unresolvable host makes the constructor throw. It is
     * the only source address receiveLoop accepts and the destination of every request and
     * retransmission.
     */
    private val serverEndpoint = InetSocketAddress(InetAddress.getByName(server), serverPort)
    /**
     * Guards call, transactions, cseq and the register timers across the receive thread, the
     * ticker and public callers.
     */
    private val lock = Any()

    /**
     * Written only through setRegistered and by close; dial refuses to place a call while it is
     * false.
     */
    @Volatile var registered = false
        private set
    /**
     * Set by start and cleared by close; receiveLoop and tick stop doing work once it is false.
     */
    @Volatile private var running = false
    /**
     * One-element array passed to every Digest.authorization call, so REGISTER and INVITE
     * challenges share the same array instance.
     */
    private val nonceCount = IntArray(1)

    /**
     * Assigned in start; send swallows the exception raised if it is used before then.
     */
    private lateinit var socket: DatagramSocket
    /**
     * The port actually bound, which may be one the OS picked; Via and Contact advertise it.
     */
    private var localPort = 0
    /**
     * One counter for REGISTER, INVITE and every in-dialog request, so each new request gets a
     * higher number whatever its method. ACK and CANCEL reuse the number of the request they
     * belong to instead.
     */
    private var cseq = 1
    /**
     * Wall-clock time at which tick sends a fresh REGISTER; each register path moves it forward.
     */
    private var nextRegisterMs = 0L
    /**
     * True after one challenge has been answered, so a second 401/407 in a row counts as a failure
     * instead of repeating the exchange endlessly.
     */
    private var registerAuthTried = false
    /**
     * Call-ID and From tag stay fixed for the object's lifetime, so each refresh and the final
     * unregister belong to the same registration.
     */
    private val registerCallId = SipMessage.randomString(20)
    private val registerTag = SipMessage.newTag()

    /**
     * One outgoing request waiting for its final response; data holds the exact bytes that tick
     * re-sends.
     */
    private class ClientTx(
        val branch: String,
        val data: ByteArray,
        val onResponse: (SipMessage) -> Unit,
        val onTimeout: () -> Unit,
    ) {
        // The first retransmission is due T1 (500 ms) after creation.
        var nextSendMs = System.currentTimeMillis() + T1
        // 64 × T1 = 32 s. A transaction with no final response by then is dropped by tick and its
        // onTimeout runs, unless a 1xx has extended the deadline.
        var deadlineMs = System.currentTimeMillis() + 64 * T1
        // Doubles after each resend, capped at T2: 500, 1000, 2000, 4000, 4000 ms.
        var interval = T1
        // Set on any 1xx; from then on tick stops retransmitting and only waits for the deadline.
        var provisional = false
    }

    /**
     * Keyed by Via branch. A CANCEL shares its INVITE's branch, so it is stored under branch +
     * "-c", the same key onResponse builds for CANCEL responses.
     */
    private val transactions = HashMap<String, ClientTx>()
    /**
     * A single thread, so tick never overlaps itself.
     */
    private val ticker = Executors.newSingleThreadScheduledExecutor()

    /**
     * State of the one dialog, filled in by dial for outgoing calls and by onInvite for incoming
     * ones.
     */
    class Call {
        var callId = ""
        // Our tag, appended to localHeader; it is sent on the 180 and 200 of an incoming call.
        var localTag = ""
        // Taken from From on incoming calls and from the 2xx To header on outgoing ones.
        var remoteTag: String? = null
        // Starts at the dialled or server URI and is replaced by the Contact of the 2xx or INVITE.
        var remoteTarget = ""      // request-URI for in-dialog methods
        var remoteUri = ""         // the To URI used when formatting
        var outgoing = false
        var number = ""            // the other side (dialled or incoming caller id)
        var name: String? = null
        var localHeader = ""       // "Name" <sip:ext@server>;tag=
        var remoteHeader = ""      // no tag until the other side provides one
        var state: CallState = CallState.Idle
        var rtp: RtpSession? = null
        /** Sesión RTP de vídeo activa, o null. */
        var video: VideoRtpSession? = null
        /** PT de vídeo que ANUNCIÓ la otra parte (null = no ofreció vídeo). */
        var remoteVideoPT: Int? = null
        // The received INVITE, kept only for incoming calls so answer, hangup and CANCEL can build
        // responses to it.
        var invite: SipMessage? = null
        // Record-Route entries used as Route headers: reversed for calls we placed, in received
        // order for calls we answered.
        var routeSet: List<String> = emptyList()
        // These three describe the last INVITE sent by sendInvite (not re-INVITEs sent through
        // inDialog); cancel and ackNon2xx read them.
        var inviteBranch = ""
        var inviteData = ""
        var inviteCSeq = 0
        // Limits an outgoing call to a single authenticated retry.
        var authTried = false
        /** INVITE 2xx being re-sent until ACK arrives (UDP reliability). */
        var okData: ByteArray? = null
        // Retransmission schedule for okData, driven by tick and cleared by an ACK with the same
        // Call-ID.
        var okInterval = T1
        var okNextMs = 0L
        var okDeadlineMs = 0L
        /** We put the other side on hold (our direction attribute). */
        var localHold = false
        /** The other side put us on hold; do not report silence as a dead call. */
        var holding = false
        /** System clock at the moment the phone switched to Active (ms since epoch). */
        var answeredMs: Long = 0L
        // o= session id/version for the SDP we generate
        val sdpSession = System.currentTimeMillis() / 1000
        // fullSdp increments this after each use, so every SDP we send carries a higher o= version
        // than the one before.
        var sdpVersion = sdpSession
    }

    /**
     * Null while idle; replaced only under lock, and compared by identity to detect a call that
     * has since ended.
     */
    @Volatile private var call: Call? = null

    /**
     * Idle whenever there is no call object.
     */
    val state: CallState get() = call?.state ?: CallState.Idle
    /** System clock (ms since epoch) at which the current call became Active, or null. */
    val answeredMs: Long? get() = call?.takeIf { it.state == CallState.Active }?.answeredMs

    /** Creates the local socket and registers. */
    fun start() {
        // Ports are tried in this order; 0 lets the OS pick any free port as a last resort.
        for (port in intArrayOf(5070, 5072, 5074, 0)) {
            try {
                // A failed attempt leaves socket uninitialised, which the check below detects.
                socket = DatagramSocket(port)
                break
            } catch (_: Exception) {}
        }
        // Reached only if all four binds failed; no thread or timer has been started at that
        // point.
        if (!::socket.isInitialized) throw IllegalStateException("The phone port is not available.")
        localPort = socket.localPort
        running = true
        // The receive thread blocks in socket.receive until close shuts the socket.
        Thread({ receiveLoop() }, "sip").start()
        // Exceptions are swallowed because a scheduled task that throws would cancel all its later
        // runs.
        ticker.scheduleWithFixedDelay({ try { tick() } catch (_: Exception) {} }, 100, 100, TimeUnit.MILLISECONDS)
        // First registration, with no credentials; a challenge is answered in onRegisterResponse.
        sendRegister(120, null)
    }

    /**
     * Builds and sends a REGISTER as a new client transaction. It is called from start, tick, the
     * auth retry and close (with expires 0), and holds the lock for cseq and the timer.
     */
    private fun sendRegister(expires: Int, auth: String?) = synchronized(lock) {
        val branch = SipMessage.newBranch()
        val sb = StringBuilder()
        sb.append("REGISTER sip:").append(server).append(" SIP/2.0\r\n")
        via(sb, branch)
        sb.append("Max-Forwards: 70\r\n")
        sb.append("From: ").append(quote(displayName)).append(" <sip:").append(extension)
            .append('@').append(server).append(">;tag=").append(registerTag).append("\r\n")
        sb.append("To: <sip:").append(extension).append('@').append(server).append(">\r\n")
        sb.append("Call-ID: ").append(registerCallId).append("\r\n")
        sb.append("CSeq: ").append(cseq++).append(" REGISTER\r\n")
        sb.append("Contact: ").append(contact()).append(";expires=").append(expires).append("\r\n")
        if (auth != null) sb.append(auth).append("\r\n")
        sb.append("Expires: ").append(expires).append("\r\n")
        common(sb)
        sb.append("Content-Length: 0\r\n\r\n")
        // A 120 s fallback so tick does not send again while this request is in flight; the
        // response and timeout handlers replace it.
        nextRegisterMs = System.currentTimeMillis() + 120_000
        // The timeout handler runs when 32 s pass without a final response.
        startTx(branch, sb.toString(), { onRegisterResponse(it, expires) }, {
            setRegistered(false, "The call center server is not responding; retrying.")
            // The next REGISTER starts over, so its first challenge is answered again.
            registerAuthTried = false
            // After a timeout the next attempt comes in 10 s instead of waiting a full cycle.
            nextRegisterMs = System.currentTimeMillis() + 10_000
        })
    }

    /**
     * Runs on the receive thread from the transaction callback, outside the lock.
     */
    private fun onRegisterResponse(r: SipMessage, expires: Int) {
        // Provisional responses are ignored; the transaction keeps waiting for the final answer.
        if (r.status < 200) return
        // A 401 is answered with Authorization built from WWW-Authenticate, a 407 with
        // Proxy-Authorization built from Proxy-Authenticate.
        if (r.status == 401 || r.status == 407) {
            // A second challenge in a row clears the flag so the next scheduled REGISTER may
            // authenticate again, then falls through to the failure report.
            if (registerAuthTried) {
                registerAuthTried = false
            } else {
                registerAuthTried = true
                val challenge = if (r.status == 401) r.header("WWW-Authenticate") else r.header("Proxy-Authenticate")
                // A missing challenge header is passed as an empty string.
                val auth = Digest.authorization(challenge ?: "", "REGISTER",
                    "sip:$server", extension, password, nonceCount)
                // The retry keeps the same expiry but gets a new branch and a higher CSeq.
                sendRegister(expires, (if (r.status == 401) "Authorization: " else "Proxy-Authorization: ") + auth)
                return
            }
            // After a rejected challenge the next attempt comes in 30 s.
            nextRegisterMs = System.currentTimeMillis() + 30_000
            setRegistered(false,
                if (r.status == 401) "The extension password was not accepted; contact the call center administrator."
                else "Extension registration failed (" + r.status + ").")
            return
        }
        // Any other final response means the challenge cycle is over.
        registerAuthTried = false
        if (r.status in 200..299) {
            // Unregistering: no refresh is scheduled.
            if (expires == 0) return
            // The expires parameter on Contact wins over the Expires header; a value that is not
            // an integer counts as absent.
            val e = (SipMessage.param(r.header("Contact"), "expires") ?: r.header("Expires"))
                ?.trim()?.toIntOrNull()
            // The grant is capped at 120 s and defaults to 120 when missing or not positive.
            val granted = if (e != null && e > 0) minOf(e, 120) else 120
            // Refresh 25 s before expiry but no sooner than 20 s. For example, 120 → 95 s, 60 → 35
            // s, and 30 → 5, raised to 20 s.
            nextRegisterMs = System.currentTimeMillis() + (granted - 25).coerceAtLeast(20) * 1000L
            setRegistered(true, null)
        } else {
            // Non-2xx finals other than challenges retry in 30 s; 403 has its own message.
            nextRegisterMs = System.currentTimeMillis() + 30_000
            val reason = when (r.status) {
                403 -> "Extension registration was rejected; it may be connected on too many devices at once."
                else -> "Extension registration failed (" + r.status + ")."
            }
            setRegistered(false, reason)
        }
    }

    /**
     * The listener hears of every failure, since those carry text, but a successful refresh while
     * already registered passes null text and stays silent.
     */
    private fun setRegistered(v: Boolean, text: String?) {
        val changed = registered != v || text != null
        registered = v
        if (changed) listener.onRegistration(v, text)
    }

    // -- outbound call ---------------------------------------------------

    /** La llamada entrante que suena ofrece vídeo. */
    val incomingIsVideo: Boolean get() = synchronized(lock) {
        // True only while ringing and only if the offer had a video line, since onInvite sets
        // remoteVideoPT from it.
        val c = call; c != null && c.state == CallState.Incoming && c.remoteVideoPT != null }

    /** ¿La llamada activa lleva vídeo local? */
    fun isVideoCall(): Boolean = synchronized(lock) { call?.video != null }
    /** Envía un frame de vídeo al otro lado, si hay vídeo activo. */
    fun sendVideo(nals: List<ByteArray>, timestamp: Long) { call?.video?.sendFrame(nals, timestamp) }

    /** Activa RTP de vídeo para la sesión (si aún no existe). */
    private fun makeVideo(c: Call) {
        // Does nothing if video is already open, so callers can invoke it repeatedly.
        if (c.video != null) return
        // The video port is derived from the audio port, so no video is opened without an audio
        // session.
        val audioPort = c.rtp?.localPort ?: return
        try {
            // The video port is the audio port plus 2; audio on 40000 puts video on 40002.
            val v = VideoRtpSession(audioPort + 2)
            // onVideoFrame is read at each delivery, so reassigning it later takes effect for
            // frames already flowing.
            v.onFrame = { nals, ts -> onVideoFrame?.invoke(nals, ts) }
            c.video = v
        } catch (_: Exception) {}
    }

    /** SDP completo a enviar: el audio actual + vídeo si lo hay. */
    private fun fullSdp(c: Call, audioDir: String = "sendrecv"): String {
        // Requires an audio session, which dial and onInvite create before storing the call. The
        // version is read and then incremented.
        var s = sdp(c.rtp!!.localPort, audioDir, c.sdpSession, c.sdpVersion++)
        val v = c.video
        // The video section uses the same direction as the audio.
        if (v != null) s += VideoSdp.offer(v.localPort, audioDir)
        else c.remoteVideoPT?.let {
            // La parte anunció vídeo; lo rechazamos explícitamente (puerto 0).
            s += "m=video 0 RTP/AVP $it\r\n"
        }
        // The result is audio, then either our video section, a rejected video line, or nothing.
        return s
    }

    /**
     * Strips everything except digits, *, # and +; "(555) 12-34" becomes "5551234".
     */
    fun dial(raw: String, video: Boolean = false) {
        val number = raw.replace(Regex("[^0-9*#+]"), "")
        // Input with no dialable characters is ignored silently.
        if (number.isEmpty()) return
        synchronized(lock) {
            // Only one call at a time: dialling while any call exists does nothing.
            if (call != null) return
            // Reported through onCallEnded even though no call was created.
            if (!registered) {
                listener.onCallEnded("The phone is not connected to the call center yet.")
                return
            }
            val c = Call()
            c.outgoing = true
            c.callId = SipMessage.randomString(24)
            c.localTag = SipMessage.newTag()
            c.number = number
            // The request goes to the number at the server's domain; remoteTarget is replaced by
            // the Contact of a 2xx.
            c.remoteTarget = "sip:$number@$server"
            c.remoteUri = c.remoteTarget
            c.state = CallState.Dialing
            c.localHeader = quote(displayName) + " <sip:" + extension + "@" + server + ">;tag=" + c.localTag
            // No To tag yet; onInviteResponse takes the tagged To from the 2xx.
            c.remoteHeader = "<" + c.remoteUri + ">"
            try {
                // If the audio socket cannot be opened, the error text is reported and the call is
                // never stored.
                c.rtp = RtpSession()
            } catch (e: Exception) {
                listener.onCallEnded(e.message); return
            }
            // A failed video open leaves the call audio-only rather than failing the dial.
            if (video) makeVideo(c)
            // Stored before sending so that a fast response finds it current.
            call = c
            sendInvite(c, null)
        }
        // The listener is called after the lock is released.
        listener.onCall(CallState.Dialing, number, null)
    }

    /**
     * Called with the lock held, from dial and from the auth retry.
     */
    private fun sendInvite(c: Call, auth: String?) {
        val branch = SipMessage.newBranch()
        c.inviteBranch = branch
        // Each INVITE, including the authenticated retry, takes a new CSeq from the shared
        // counter.
        c.inviteCSeq = cseq++
        val sdp = fullSdp(c)
        val sb = StringBuilder()
        sb.append("INVITE ").append(c.remoteTarget).append(" SIP/2.0\r\n")
        via(sb, branch)
        sb.append("Max-Forwards: 70\r\n")
        sb.append("From: ").append(c.localHeader).append("\r\n")
        sb.append("To: ").append(c.remoteHeader).append("\r\n")
        sb.append("Call-ID: ").append(c.callId).append("\r\n")
        sb.append("CSeq: ").append(c.inviteCSeq).append(" INVITE\r\n")
        sb.append("Contact: ").append(contact()).append("\r\n")
        if (auth != null) sb.append(auth).append("\r\n")
        common(sb)
        sb.append("Content-Type: application/sdp\r\n")
            .append("Content-Length: ").append(sdp.toByteArray(Charsets.UTF_8).size).append("\r\n\r\n")
            .append(sdp)
        // Kept so cancel and ackNon2xx can reuse its Request-URI.
        c.inviteData = sb.toString()
        // A transaction timeout ends the call with a message.
        startTx(branch, c.inviteData, { onInviteResponse(c, it) }, {
            endCall(c, "The call center server did not respond.")
        })
    }

    /**
     * The callback of every INVITE sent by sendInvite; it runs on the receive thread.
     */
    private fun onInviteResponse(c: Call, r: SipMessage) {
        synchronized(lock) {
            // The call was replaced or ended, for example by hangup before the answer.
            if (call !== c) {
                // Late final response for a call that is no longer current:
                // ACK it, and hang up a 2xx so the other leg is not left alive.
                if (r.status >= 300) ackNon2xx(c, r)       // non-2xx is self-ACKed
                else if (r.status >= 200) ack2xx(c, r, true)
                return
            }
            // The first 180 or 183 moves the call to RemoteRinging; repeats only update media.
            if (r.status < 200) {
                if (r.status == 180 || r.status == 183) {
                    if (c.state != CallState.RemoteRinging) {
                        c.state = CallState.RemoteRinging
                        // The listener runs on its own thread, so it is not called on this thread
                        // while the lock is held.
                        Thread { listener.onCall(CallState.RemoteRinging, c.number, null) }.start()
                    }
                    // SDP on a 1xx starts or updates audio before the answer.
                    if (r.body.isNotEmpty()) startMedia(c, r.body)
                }
                return
            }
            if (r.status == 401 || r.status == 407) {
                // The 401/407 is ACKed before the retry is sent.
                ackNon2xx(c, r)
                // A second challenge on the same call ends it.
                if (c.authTried) {
                    endCall(c, "The call center did not allow the call.")
                    return
                }
                c.authTried = true
                val challenge = if (r.status == 401) r.header("WWW-Authenticate") else r.header("Proxy-Authenticate")
                val auth = Digest.authorization(challenge ?: "", "INVITE", c.remoteTarget, extension, password, nonceCount)
                sendInvite(c, (if (r.status == 401) "Authorization: " else "Proxy-Authorization: ") + auth)
                return
            }
            // Any other failure ends the call; a 487 that follows our CANCEL maps to a null
            // reason, so no message is shown.
            if (r.status >= 300) {
                ackNon2xx(c, r)
                endCall(c, reason(r.status))
                return
            }
            // 2xx
            c.remoteTag = SipMessage.tag(r.header("To"))
            c.remoteHeader = r.header("To") ?: c.remoteHeader
            c.remoteTarget = SipMessage.uriOf(r.header("Contact")) ?: c.remoteTarget
            c.routeSet = r.all("Record-Route").flatMap { it.split(',') }.map { it.trim() }.reversed()
            // Every 2xx is ACKed, including retransmissions.
            ack2xx(c, r, false)
            // Media starts and the listener is told only on the first 2xx.
            if (c.state != CallState.Active) {
                startMedia(c, r.body)
                c.state = CallState.Active
                c.answeredMs = System.currentTimeMillis()
                Thread { listener.onCall(CallState.Active, c.number, c.name) }.start()
            }
            // Duplicate 2xx: the ACK above is the reply; nothing else to do.
        }
    }

    /**
     * The non-2xx ACK uses the same transaction as the INVITE it answers.
     */
    private fun ackNon2xx(c: Call, r: SipMessage) {
        // A non-2xx ACK belongs to the INVITE transaction it answers, the first INVITE or a
        // re-INVITE. It reuses that request's Request-URI (the first one's taken from the INVITE
        // text as sent, a re-INVITE's being the remote target), branch and CSeq.
        val uri = Regex("""^INVITE (\S+)""").find(c.inviteData)?.groupValues?.get(1)
            ?.takeIf { r.branch == c.inviteBranch } ?: c.remoteTarget
        val sb = StringBuilder()
        sb.append("ACK ").append(uri).append(" SIP/2.0\r\n")
        // Reuses the response's branch, which is the INVITE's own.
        via(sb, r.branch ?: c.inviteBranch)
        sb.append("Max-Forwards: 70\r\n")
        sb.append("From: ").append(c.localHeader).append("\r\n")
        // To is copied from the response so it carries the tag the rejecting side added.
        sb.append("To: ").append(r.header("To")).append("\r\n")
        sb.append("Call-ID: ").append(c.callId).append("\r\n")
        // The ACK uses the CSeq number of the INVITE it answers.
        sb.append("CSeq: ").append(r.cseqNumber).append(" ACK\r\n")
        sb.append("Content-Length: 0\r\n\r\n")
        sendRaw(sb.toString())
    }

    /**
     * A 2xx ACK is its own transaction: it gets a fresh branch, Route headers, and the Request-URI
     * from the response's Contact.
     */
    private fun ack2xx(c: Call, r: SipMessage, bye: Boolean) {
        val sb = StringBuilder()
        sb.append("ACK ").append(SipMessage.uriOf(r.header("Contact")) ?: c.remoteTarget).append(" SIP/2.0\r\n")
        via(sb, SipMessage.newBranch())
        sb.append("Max-Forwards: 70\r\n")
        routes(sb, c)
        sb.append("From: ").append(c.localHeader).append("\r\n")
        sb.append("To: ").append(r.header("To")).append("\r\n")
        sb.append("Call-ID: ").append(c.callId).append("\r\n")
        sb.append("CSeq: ").append(r.cseqNumber).append(" ACK\r\n")
        sb.append("Content-Length: 0\r\n\r\n")
        sendRaw(sb.toString())
        // Used for a late 2xx on a call that is no longer current. The dialog is adopted from the
        // response so the BYE reaches the leg that answered.
        if (bye) {
            c.remoteHeader = r.header("To") ?: c.remoteHeader
            c.remoteTarget = SipMessage.uriOf(r.header("Contact")) ?: c.remoteTarget
            inDialog(c, "BYE")
        }
    }

    // -- inbound call ----------------------------------------------------

    private fun onInvite(r: SipMessage, from: InetSocketAddress) {
        // Returns inside this block leave onInvite itself, because synchronized is inline, so the
        // listener below only hears of a new call.
        val incoming = synchronized(lock) {
            val current = call
            // Same Call-ID: with a To tag it is a re-INVITE; without one it is a retransmitted
            // first INVITE and only gets another 100.
            if (current != null && current.callId == r.callId) {
                if (SipMessage.tag(r.header("To")) != null) onReInvite(current, r, from)
                else respond(r, from, 100, "Trying")
                return
            }
            // Any second call while one exists is refused with 486.
            if (current != null) {
                respond(r, from, 486, "Busy Here")
                return
            }
            // Caller name and number are parsed from the From header.
            val (name, number) = SipMessage.caller(r.header("From"))
            val c = Call()
            c.callId = r.callId ?: ""
            c.localTag = SipMessage.newTag()
            c.remoteTag = SipMessage.tag(r.header("From"))
            // Without a Contact, in-dialog requests go to the server's URI.
            c.remoteTarget = SipMessage.uriOf(r.header("Contact")) ?: "sip:$server"
            c.number = number
            c.name = name
            c.invite = r
            c.state = CallState.Incoming
            // Null when the offer has no video line; answer checks this before opening video.
            c.remoteVideoPT = VideoSdp.remote(r.body)?.second
            // A callee keeps Record-Route in received order.
            c.routeSet = r.all("Record-Route").flatMap { it.split(',') }.map { it.trim() }
            // Our From in later requests is their To plus our new tag.
            c.localHeader = (r.header("To") ?: "") + ";tag=" + c.localTag
            c.remoteHeader = r.header("From") ?: ""
            try {
                c.rtp = RtpSession()
            } catch (_: Exception) {
                // If audio cannot be opened, the call is declined with 480 and not stored.
                respond(r, from, 480, "Temporarily Unavailable"); return
            }
            call = c
            // The 100 and the tagged 180 go to the sender's address; the 200 is sent later by
            // answer.
            respond(r, from, 100, "Trying")
            respond(r, from, 180, "Ringing", c.localTag)
            c
        }
        // Called outside the lock, after the call is stored.
        listener.onCall(CallState.Incoming, incoming.number, incoming.name)
    }

    /** Acepta la llamada entrante. Con [video] y un INVITE con vídeo, negocia
     *  RTP de vídeo; si no, acepta como audio-only. */
    fun answer(video: Boolean = false) {
        // Returns quietly unless a call is ringing.
        val answered = synchronized(lock) {
            val c = call ?: return
            if (c.state != CallState.Incoming) return
            val inv = c.invite ?: return
            // Video is opened only when requested and when the offer contained video.
            if (video && c.remoteVideoPT != null) makeVideo(c)
            val sdp = fullSdp(c)
            // The 200 carries our Contact and SDP and reuses the tag sent on the 180.
            val resp = response(inv, 200, "OK", c.localTag, sdp, withContact = true)
            // Keep the 200 OK for retransmission until the ACK arrives (UDP):
            // 500 ms, doubling, for up to 32 s.
            c.okData = resp.toByteArray(Charsets.UTF_8)
            // Retransmission follows the same 500 ms doubling schedule as requests, capped at 4 s
            // and ending after 32 s.
            c.okInterval = T1
            c.okNextMs = System.currentTimeMillis() + T1
            c.okDeadlineMs = System.currentTimeMillis() + 64 * T1
            // Sent through sendRaw to the server endpoint; tick re-sends okData to the same place.
            sendRaw(resp)
            // Media is set up from the original INVITE's offer.
            startMedia(c, inv.body)
            c.state = CallState.Active
            c.answeredMs = System.currentTimeMillis()
            c
        }
        listener.onCall(CallState.Active, answered.number, answered.name)
    }

    /**
     * Runs with the lock held, called from onInvite.
     */
    private fun onReInvite(c: Call, r: SipMessage, from: InetSocketAddress) {
        // Remote hold (a=sendonly, music on hold) or actual media change.
        val body = r.body
        val remoteHold = body.contains(Regex("a=(sendonly|inactive)")) ||
            body.contains("c=IN IP4 0.0.0.0")
        // While holding, tick's silence watchdog leaves the call alone.
        c.holding = remoteHold
        // Renegociación de vídeo: ¿cambió el estado de la rama de vídeo del SDP?
        val vBefore = c.video != null
        // A video line in the new SDP updates the payload type and opens local video if the active
        // call had none.
        VideoSdp.remote(body)?.let { (_, pt) ->
            c.remoteVideoPT = pt
            if (c.video == null && c.state == CallState.Active) makeVideo(c)   // el otro añadió vídeo
        }
        // startMedia also closes local video when the new SDP has no video line.
        if (body.isNotEmpty()) startMedia(c, body)
        // Answer with our own media direction; siempre el SDP completo (audio + vídeo).
        val sdp = fullSdp(c, if (c.localHold) "sendonly" else "sendrecv")
        // Sent directly to the sender; unlike answer's 200, this one is not kept for
        // retransmission.
        send(response(r, 200, "OK", c.localTag, sdp, withContact = true).toByteArray(Charsets.UTF_8), from)
        // The listener is told only if video appeared or disappeared during this re-INVITE.
        if (vBefore != (c.video != null)) {
            val on = c.video != null
            Thread { listener.onVideoChanged(on, remote = true, failed = false) }.start()
        }
    }

    // -- video on the established call ----------------------------------

    /** Activa o desactiva el vídeo en la llamada Active enviando un re-INVITE
     *  con el SDP ampliado/reducido. El resultado llega por onVideoChanged. */
    fun setVideo(on: Boolean) {
        // Acts only on an Active call; the request is a re-INVITE with the SDP enlarged or
        // reduced.
        synchronized(lock) {
            val c = call ?: return
            if (c.state != CallState.Active) return
            if (on) {
                if (c.video != null) return
                makeVideo(c)
                // If no video socket could be opened, failure is reported and no re-INVITE is
                // sent.
                if (c.video == null) {   // no se pudo abrir el socket de vídeo
                    Thread { listener.onVideoChanged(false, remote = false, failed = true) }.start()
                    return
                }
            } else {
                // Turning video off closes it locally before the re-INVITE.
                val v = c.video ?: return
                try { v.close() } catch (_: Exception) {}
                c.video = null
                // Mantenemos la línea de vídeo (puerto 0) en el SDP.
                if (c.remoteVideoPT == null) c.remoteVideoPT = VideoSdp.PAYLOAD_TYPE
            }
            // Reported at once, before the answer; the callback reports the final outcome.
            listener.onVideoChanged(on, remote = false, failed = false)
            val body = fullSdp(c, if (c.localHold) "sendonly" else "sendrecv")
            // Si el re-INVITE con vídeo falla, degradamos a audio-only para no dejar
            // la llamada con medios a medias.
            inDialog(c, "INVITE", body = body) { resp ->
                if (resp.status < 200) return@inDialog
                var failed = false
                synchronized(lock) {
                    // The call ended while the re-INVITE was pending, so nothing is done.
                    if (call !== c) return@inDialog
                    if (resp.status >= 300) ackNon2xx(c, resp)
                    if (resp.status in 200..299) {
                        ack2xx(c, resp, false)
                        VideoSdp.remote(resp.body)?.let { c.remoteVideoPT = it.second }
                        if (resp.body.isNotEmpty()) startMedia(c, resp.body)
                        // startMedia closes our video when the answer lacks a video line, which is
                        // reported as failed.
                        if (on && c.video == null) failed = true   // el server no aceptó el vídeo
                    } else if (on) {
                        try { c.video?.close() } catch (_: Exception) {}
                        c.video = null; failed = true
                    }
                }
                // Reports the resulting video state outside the lock.
                listener.onVideoChanged(c.video != null, remote = false, failed = failed)
            }
        }
    }

    fun hangup() {
        // Snapshot so a concurrent teardown nulls `call` without making this NPE.
        val c = synchronized(lock) { call } ?: return
        synchronized(lock) {
            when (c.state) {
                // A ringing call is refused with 486, sent to the server endpoint.
                CallState.Incoming -> c.invite?.let { respond(it, serverEndpoint, 486, "Busy Here", c.localTag) }
                // An unanswered outgoing call is cancelled; an active one gets a BYE.
                CallState.Dialing, CallState.RemoteRinging -> cancel(c)
                CallState.Active -> inDialog(c, "BYE")
                else -> {}
            }
        }
        // The call ends locally without waiting for any reply. endCall does nothing if another
        // path has already ended it.
        endCall(c, null)
    }

    /** Cancels a call that has not been answered yet by reusing the INVITE branch. */
    private fun cancel(c: Call) {
        // The CANCEL must carry the same Request-URI as the INVITE.
        val uri = Regex("""^INVITE (\S+)""").find(c.inviteData)?.groupValues?.get(1) ?: c.remoteTarget
        // CANCEL re-uses the INVITE branch, From/To and Call-ID, but it is a
        // separate transaction, so it registers under its own branch.
        val cancelBranch = c.inviteBranch + "-c"
        val sb = StringBuilder()
        sb.append("CANCEL ").append(uri).append(" SIP/2.0\r\n")
        via(sb, c.inviteBranch)
        sb.append("Max-Forwards: 70\r\n")
        sb.append("From: ").append(c.localHeader).append("\r\n")
        // To has no tag, as in the INVITE.
        sb.append("To: <").append(c.remoteUri).append(">\r\n")
        sb.append("Call-ID: ").append(c.callId).append("\r\n")
        // Same CSeq number as the INVITE, with method CANCEL.
        sb.append("CSeq: ").append(c.inviteCSeq).append(" CANCEL\r\n")
        sb.append("Content-Length: 0\r\n\r\n")
        // Both callbacks are empty. The INVITE's 487 then reaches onInviteResponse for a call that
        // is no longer current, and ackNon2xx answers it.
        startTx(cancelBranch, sb.toString(), {}, {})
    }

    /**
     * Acts only on an Active call.
     */
    fun setHold(on: Boolean) {
        synchronized(lock) {
            val c = call ?: return
            if (c.state != CallState.Active) return
            val rtp = c.rtp ?: return
            c.localHold = on
            // rtp.muted follows the hold flag.
            rtp.muted = on
            // The re-INVITE offers sendonly while holding and sendrecv otherwise. The answer is
            // ACKed, but a failure does not undo localHold.
            inDialog(c, "INVITE", body = fullSdp(c, if (on) "sendonly" else "sendrecv")) {
                if (it.status in 200..299) synchronized(lock) { ack2xx(c, it, false) }
                else if (it.status >= 300) synchronized(lock) { ackNon2xx(c, it) }
            }
        }
    }

    /** Blind transfer of the active call to [raw] with a REFER. */
    fun transfer(raw: String) {
        // Same filtering as dial; a result shorter than 2 characters is refused.
        val target = raw.replace(Regex("[^0-9*#+]"), "")
        if (target.length < 2) {
            listener.onCallEnded("The transfer number is not valid; the call was not transferred.")
            return
        }
        // A transfer to our own extension is refused locally.
        if (target == extension) {
            listener.onCallEnded("You cannot transfer the call to your own extension.")
            return
        }
        synchronized(lock) {
            val c = call ?: return
            if (c.state != CallState.Active) return
            // Refer-To is the filtered number at the server's domain.
            val extra = "Refer-To: <sip:$target@$server>\r\nReferred-By: <sip:$extension@$server>\r\n"
            inDialog(c, "REFER", extra) {
                when {
                    // A 2xx is reported through onCallEnded, but the call is not ended here; it
                    // ends when a BYE or other teardown arrives.
                    it.status in 200..299 -> listener.onCallEnded("Call transferred to $target.")
                    it.status >= 300 -> listener.onCallEnded(transferFailure(it.status, target))
                }
            }
        }
    }

    /** Mapea el código SIP del fallo de una transferencia (REFER) a un mensaje claro. */
    private fun transferFailure(status: Int, target: String): String = when (status) {
        // Also used for the status code carried in a refer NOTIFY body.
        404, 484 -> "Extension or number $target does not exist; the call was not transferred and continues."
        486, 600 -> "$target is busy; the call was not transferred and continues."
        403, 603 -> "Transfer to $target was not allowed; the call continues."
        else     -> "Transfer to $target failed ($status); the call continues."
    }

    // -- in-dialog helper ------------------------------------------------

    private fun inDialog(c: Call, method: String, extra: String = "", body: String? = null,
                         onResponse: (SipMessage) -> Unit = {}) {
        // Called with the lock held. Each request gets a new branch and CSeq and goes to
        // remoteTarget through the route set.
        val branch = SipMessage.newBranch()
        val sb = StringBuilder()
        sb.append(method).append(' ').append(c.remoteTarget).append(" SIP/2.0\r\n")
        via(sb, branch)
        sb.append("Max-Forwards: 70\r\n")
        routes(sb, c)
        sb.append("From: ").append(c.localHeader).append("\r\n")
        sb.append("To: ").append(c.remoteHeader).append("\r\n")
        sb.append("Call-ID: ").append(c.callId).append("\r\n")
        sb.append("CSeq: ").append(cseq++).append(' ').append(method).append("\r\n")
        // Every method except BYE carries a Contact.
        if (method != "BYE") sb.append("Contact: ").append(contact()).append("\r\n")
        // extra must be complete header lines, each ending in CRLF.
        sb.append(extra)
        common(sb)
        if (body != null) {
            sb.append("Content-Type: application/sdp\r\n")
                .append("Content-Length: ").append(body.toByteArray(Charsets.UTF_8).size).append("\r\n\r\n")
                .append(body)
        } else {
            // A request without a body still sends an explicit zero length.
            sb.append("Content-Length: 0\r\n\r\n")
        }
        // A timeout of an in-dialog request is ignored.
        startTx(branch, sb.toString(), onResponse, {})
    }

    // -- termination -----------------------------------------------------

    private fun endCall(c: Call, reason: String?) {
        // Only the first caller for a given call gets past this check, so media closes and the
        // listener is told once.
        synchronized(lock) {
            if (call !== c) return
            call = null
        }
        // Sockets are closed outside the lock, and their errors are ignored.
        try { c.rtp?.close() } catch (_: Exception) {}
        try { c.video?.close() } catch (_: Exception) {}
        c.video = null
        c.state = CallState.Ended
        // The listener gets the Ended state, then the reason, which is null for a normal hangup or
        // remote BYE.
        listener.onCall(CallState.Ended, c.number, c.name)
        listener.onCallEnded(reason)
    }

    // -- media -----------------------------------------------------------

    fun sendDtmf(key: Char) { call?.rtp?.sendDtmf(key) }

    /**
     * Reads false and ignores writes when there is no call or no audio session.
     */
    var muted: Boolean
        get() = call?.rtp?.muted ?: false
        set(v) { call?.rtp?.muted = v }

    /**
     * Applies a remote SDP to the call's media; parseSdp returning null leaves the media as it
     * was.
     */
    private fun startMedia(c: Call, sdp: String) {
        val (remote, pt, dtmfPt) = parseSdp(sdp) ?: return
        val rtp = c.rtp ?: return
        // The first SDP starts audio; later ones update the remote address and payloads.
        if (!rtp.started) rtp.start(remote, pt, dtmfPt) else rtp.update(remote, pt, dtmfPt)
        // Rama de vídeo si AMBAS partes la ofrecen; si no, la cerramos.
        c.video?.let { v ->
            val rv = VideoSdp.remote(sdp)
            // Video is sent to the audio connection address at the port from the video line.
            if (rv != null) v.update(InetSocketAddress(remote.address, rv.first), rv.second)
            else { v.close(); c.video = null }
        }
    }

    private fun parseSdp(sdp: String): Triple<InetSocketAddress, Int, Int>? {
        if (sdp.isEmpty()) return null
        // Only the first c= line is used, so a separate connection line for video is not read.
        val conn = Regex("""c=IN IP4 ([0-9.]+)""").find(sdp) ?: return null
        val audio = Regex("""m=audio (\d+) RTP/AVP ([0-9 ]+)""").find(sdp) ?: return null
        if (conn.groupValues[1] == "0.0.0.0") return null
        // The first of PCMU (0) or PCMA (8) in the offer's order is chosen, with 0 as the default.
        // "8 0 101" gives 8, and "18 101" gives 0.
        val pt = audio.groupValues[2].trim().split("\\s+".toRegex())
            .mapNotNull { it.toIntOrNull() }
            .firstOrNull { it == 0 || it == 8 } ?: 0
        // The telephone-event payload type, or 101 when none is listed.
        val dtmfPt = Regex("""a=rtpmap:(\d+) telephone-event/8000""", RegexOption.IGNORE_CASE)
            .find(sdp)?.groupValues?.get(1)?.toInt() ?: 101
        return Triple(
            InetSocketAddress(InetAddress.getByName(conn.groupValues[1]), audio.groupValues[1].toInt()),
            pt,
            dtmfPt
        )
    }

    /**
     * The offer has PCMU, PCMA and telephone-event 101 (events 0 to 16) in 20 ms packets. local is
     * used for both o= and c=.
     */
    private fun sdp(rtpPort: Int, audioDir: String, session: Long, version: Long): String {
        return "v=0\r\n" +
            "o=- $session $version IN IP4 $local\r\n" +
            "s=Tallavik Remote Phone\r\n" +
            "c=IN IP4 $local\r\n" +
            "t=0 0\r\n" +
            "m=audio $rtpPort RTP/AVP 0 8 101\r\n" +
            "a=rtpmap:0 PCMU/8000\r\n" +
            "a=rtpmap:8 PCMA/8000\r\n" +
            "a=rtpmap:101 telephone-event/8000\r\n" +
            "a=fmtp:101 0-16\r\n" +
            "a=ptime:20\r\n" +
            "a=$audioDir\r\n"
    }

    // -- transport -------------------------------------------------------

    private fun receiveLoop() {
        // Datagrams larger than 8192 bytes are truncated and will likely fail to parse.
        val buf = ByteArray(8192)
        val packet = DatagramPacket(buf, buf.size)
        while (running) {
            // A receive error ends the loop only once close has cleared running; otherwise it is
            // skipped.
            try { socket.receive(packet) } catch (_: Exception) { if (!running) return; continue }
            // Packets under 10 bytes are skipped before parsing.
            if (packet.length < 10) continue
            // Signalling is exchanged with the registrar only.
            if (packet.address != serverEndpoint.address) continue
            // Unparseable packets are dropped.
            val msg = try { SipMessage.parse(buf, packet.length) } catch (_: Exception) { null } ?: continue
            val from = InetSocketAddress(packet.address, packet.port)
            try {
                // Handler exceptions are swallowed so that one bad message cannot stop the loop.
                if (msg.isRequest) onRequest(msg, from) else onResponse(msg)
            } catch (_: Exception) {}
        }
    }

    /**
     * Matches a response to its transaction and calls the callback outside the lock.
     */
    private fun onResponse(r: SipMessage) {
        // A response without a branch is dropped.
        val key = (r.branch ?: return).let { if (r.cseqMethod == "CANCEL") it + "-c" else it }
        val tx: ClientTx? = synchronized(lock) {
            val t = transactions[key]
            if (t == null) {
                // 200 to an INVITE whose transaction already ended: we still need
                // to ACK so the server stops retransmitting the 200 OK.
                val c = call
                // A retransmitted 2xx to an INVITE whose transaction is gone is ACKed again, as
                // long as it matches the current call.
                if (r.cseqMethod == "INVITE" && r.status in 200..299 && c != null && c.callId == r.callId) {
                    ack2xx(c, r, false)
                }
                return@synchronized null
            }
            // A 1xx stops retransmission and extends the deadline to 180 s.
            if (r.status < 200) {
                t.provisional = true
                t.deadlineMs = System.currentTimeMillis() + 180_000       // 1xx: stay alive up to ~3 min
            } else transactions.remove(key)
            t
        }
        tx?.onResponse?.invoke(r)
    }

    private fun onRequest(r: SipMessage, from: InetSocketAddress) {
        when (r.method) {
            "INVITE" -> onInvite(r, from)
            "ACK" -> // stop re-sending the INVITE 2xx
                synchronized(lock) { call?.takeIf { it.callId == r.callId }?.okData = null }
            "BYE" -> {
                // The BYE is answered first, then the matching call is ended.
                respond(r, from, 200, "OK")
                synchronized(lock) { call?.takeIf { it.callId == r.callId } }?.let { endCall(it, null) }
            }
            "CANCEL" -> {
                // The 200 answers the CANCEL itself. The ringing INVITE then gets a 487, and only
                // a call still Incoming is ended.
                respond(r, from, 200, "OK")
                val c = synchronized(lock) { call?.takeIf { it.callId == r.callId && it.state == CallState.Incoming } }
                if (c != null) {
                    c.invite?.let { respond(it, from, 487, "Request Terminated", c.localTag) }
                    endCall(c, "The caller hung up before you answered.")
                }
            }
            "OPTIONS", "INFO", "UPDATE" -> respond(r, from, 200, "OK")
            "NOTIFY" -> {
                // For a refer event, the body's first line is a status line. "SIP/2.0 486 Busy
                // Here" gives 486, which is reported as busy; codes below 300 are ignored.
                respond(r, from, 200, "OK")
                // If a refer NOTIFY reports how the transfer ended, surface a failure.
                val ev = r.header("Event")
                if (ev != null && ev.lowercase().startsWith("refer")) {
                    val statusLine = r.body.split("\r\n").firstOrNull() ?: ""
                    val code = statusLine.split(' ').getOrNull(1)?.toIntOrNull()
                    if (statusLine.startsWith("SIP/2.0 ") && code != null && code >= 300) {
                        listener.onCallEnded(transferFailure(code, "the destination"))
                    }
                }
            }
            else -> respond(r, from, 405, "Method Not Allowed")
        }
    }

    // -- sending text ----------------------------------------------------

    private fun respond(r: SipMessage, to: InetSocketAddress, status: Int, reason: String, toTag: String? = null) {
        // A bodiless response. Contact is added only for 200, through response.
        send(response(r, status, reason, toTag, null, withContact = false).toByteArray(Charsets.UTF_8), to)
    }

    private fun response(r: SipMessage, status: Int, reason: String, toTag: String?, sdp: String?,
                         withContact: Boolean): String {
        val sb = StringBuilder()
        sb.append("SIP/2.0 ").append(status).append(' ').append(reason).append("\r\n")
        // Via and Record-Route are copied in received order; From, Call-ID and CSeq are copied
        // verbatim.
        for (v in r.all("Via")) sb.append("Via: ").append(v).append("\r\n")
        for (rr in r.all("Record-Route")) sb.append("Record-Route: ").append(rr).append("\r\n")
        sb.append("From: ").append(r.header("From")).append("\r\n")
        var to = r.header("To") ?: ""
        // Our tag is added only if To has none. "<sip:100@x>" with tag abc becomes
        // "<sip:100@x>;tag=abc".
        if (toTag != null && SipMessage.tag(to) == null) to += ";tag=$toTag"
        sb.append("To: ").append(to).append("\r\n")
        sb.append("Call-ID: ").append(r.callId).append("\r\n")
        sb.append("CSeq: ").append(r.header("CSeq")).append("\r\n")
        // Contact is included when asked for or for any 200.
        if (withContact || status == 200) sb.append("Contact: ").append(contact()).append("\r\n")
        common(sb)
        if (sdp != null) {
            sb.append("Content-Type: application/sdp\r\n")
            sb.append("Content-Length: ").append(sdp.toByteArray(Charsets.UTF_8).size).append("\r\n\r\n")
            sb.append(sdp)
        } else {
            sb.append("Content-Length: 0\r\n\r\n")
        }
        return sb.toString()
    }

    private fun via(sb: StringBuilder, branch: String) {
        // rport is included in every Via.
        sb.append("Via: SIP/2.0/UDP ").append(local).append(':').append(localPort)
            .append(";branch=").append(branch).append(";rport\r\n")
    }

    private fun routes(sb: StringBuilder, c: Call) {
        for (r in c.routeSet) sb.append("Route: ").append(r).append("\r\n")
    }

    private fun common(sb: StringBuilder) {
        sb.append("User-Agent: TallavikGuest-Android/").append(BuildConfig.VERSION_NAME)
        // The tag is appended to User-Agent only when it is non-empty.
        SipIdentity.tag.takeIf { it.isNotEmpty() }?.let { sb.append(" (k=").append(it).append(')') }
        sb.append("\r\n")
        // The Allow header lists REFER, although incoming REFER requests receive the 405 answer.
        sb.append("Allow: INVITE, ACK, CANCEL, BYE, OPTIONS, NOTIFY, INFO, UPDATE, REFER\r\n")
    }

    /**
     * Advertises the extension at the local address and bound port over UDP.
     */
    private fun contact(): String = "<sip:$extension@$local:$localPort;transport=udp>"
    /**
     * Double quotes become single quotes, so Ann "A" is written as "Ann 'A'".
     */
    private fun quote(n: String): String = "\"" + n.replace("\"", "'") + "\""

    private fun reason(status: Int): String? = when (status) {
        403 -> "You are not allowed to call this number."
        404, 484 -> "The number is not valid."
        408 -> "No answer."
        480 -> "The number is not reachable."
        486, 600 -> "The number is busy."
        // 487 follows our own CANCEL, so no message is shown.
        487 -> null
        503 -> "The outside line is not available."
        603 -> "The call was declined."
        else -> "The call could not be completed ($status)."
    }

    // -- retransmissions and socket plumbing -----------------------------

    private fun sendRaw(text: String) = send(text.toByteArray(Charsets.UTF_8), serverEndpoint)

    /**
     * The transaction is stored before the send so a fast response finds it. An existing entry
     * with the same key is replaced.
     */
    private fun startTx(branch: String, data: String, onResponse: (SipMessage) -> Unit, onTimeout: () -> Unit) {
        val bytes = data.toByteArray(Charsets.UTF_8)
        synchronized(lock) { transactions[branch] = ClientTx(branch, bytes, onResponse, onTimeout) }
        send(bytes, serverEndpoint)
    }

    /**
     * Runs every 100 ms on the ticker thread.
     */
    private fun tick() {
        if (!running) return
        val now = System.currentTimeMillis()
        val timedOut = ArrayList<ClientTx>()
        synchronized(lock) {
            // Iterates over a copy so that entries can be removed during the loop.
            for (t in transactions.values.toList()) {
                if (now >= t.deadlineMs) {
                    transactions.remove(t.branch)
                    timedOut.add(t)
                } else if (!t.provisional && now >= t.nextSendMs) {
                    send(t.data, serverEndpoint)
                    t.interval = minOf(t.interval * 2, T2)
                    t.nextSendMs = now + t.interval
                }
            }
            // Re-send the INVITE 2xx until the caller ACKs it.
            call?.let { c ->
                val d = c.okData ?: return@let
                when {
                    now >= c.okDeadlineMs -> c.okData = null        // give up waiting for ACK
                    now >= c.okNextMs -> {
                        send(d, serverEndpoint)
                        c.okInterval = minOf(c.okInterval * 2, T2)
                        c.okNextMs = now + c.okInterval
                    }
                }
            }
        }
        // Timeout handlers run outside the lock; one that throws does not stop the others.
        for (t in timedOut) try { t.onTimeout() } catch (_: Exception) {}

        // Sends the next REGISTER once its time arrives; each register path moves the time
        // forward.
        if (now >= nextRegisterMs) sendRegister(120, null)

        // If an active call has started media but no audio has arrived for
        // 35 s, hang it up.
        val c = call
        val rtp = c?.rtp
        if (c != null && c.state == CallState.Active && !c.holding && !c.localHold
            && rtp != null && rtp.started
            && now - rtp.lastReceivedMs > 35_000
        ) {
            // The BYE is sent and the call is ended without waiting for a reply.
            synchronized(lock) { inDialog(c, "BYE") }
            endCall(c, "No audio was arriving from the other side; the call was closed.")
        }
    }

    /**
     * Send errors are dropped; retransmission covers requests.
     */
    private fun send(data: ByteArray, to: InetSocketAddress) {
        try {
            socket.send(DatagramPacket(data, data.size, to))
        } catch (_: Exception) {}
    }

    /** Stops everything: hangup, unregister and socket. */
    fun close() {
        // Returns at once if the phone was never started or is already closed.
        if (!running) return
        try {
            // hangup sends a CANCEL, BYE or 486 as the state requires, and the REGISTER with
            // expires 0 unregisters.
            if (call != null) hangup()
            if (registered) sendRegister(0, null)
            // Waits before the socket closes so those messages are sent first.
            Thread.sleep(150)
        } catch (_: Exception) {}
        running = false
        // After shutdown, no retransmission or refresh runs.
        ticker.shutdownNow()
        // Closing the socket unblocks receive; the loop then sees running false and returns.
        try { socket.close() } catch (_: Exception) {}
        registered = false
    }

    companion object {
        /**
         * T1 is the first retransmission interval and the base of the 32 s timeouts; T2 caps the
         * doubling at 4 s.
         */
        private const val T1 = 500L
        private const val T2 = 4000L
    }
}
