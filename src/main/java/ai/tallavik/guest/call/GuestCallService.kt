/*
 * Runs one guest voice call as a foreground service. Commands arrive as intents through send, and
 * start seeds CallHub and queues connect. Connect asks the portal to start the call, raises a
 * WireGuard tunnel routed only for this app, and registers a SipPhone through it, trying each
 * endpoint host in turn. SIP callbacks then move CallHub phases and GuestTelecom forward until
 * finish tears the call down. Nearly all work runs on one single-thread executor, so connect,
 * commands and finish never overlap, while volatile flags carry hangups and state between that
 * thread, the main thread and tunnel or SIP callbacks.
 */
package ai.tallavik.guest.call

import ai.tallavik.guest.BuildConfig
import ai.tallavik.guest.ErrorReporter
import ai.tallavik.guest.R
import ai.tallavik.guest.sip.CallState
import ai.tallavik.guest.sip.RtpSession
import ai.tallavik.guest.sip.SipListener
import ai.tallavik.guest.sip.SipPhone
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.InetEndpoint
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Foreground service that runs a guest call: it brings up a per-app WireGuard
 * tunnel, registers the SIP extension through it, then dials or waits for the call.
 */
class GuestCallService : Service() {

    companion object {
        const val ACTION_OUTGOING = "ai.tallavik.guest.call.OUTGOING"
        const val ACTION_ACCEPT = "ai.tallavik.guest.call.ACCEPT"
        const val ACTION_ANSWER = "ai.tallavik.guest.call.ANSWER"
        const val ACTION_HANGUP = "ai.tallavik.guest.call.HANGUP"
        const val ACTION_MUTE = "ai.tallavik.guest.call.MUTE"
        const val ACTION_SPEAKER = "ai.tallavik.guest.call.SPEAKER"
        const val ACTION_HOLD = "ai.tallavik.guest.call.HOLD"
        /**
         * Boolean extra of ACTION_HOLD: true holds the call, false or absent resumes it.
         */
        const val EXTRA_ON = "on"

        /**
         * Extras read by start: an accepted invite sends only its id as callId, while an outgoing
         * call sends project and staff ids; name, title and photo seed CallHub until the portal
         * response replaces them.
         */
        const val EXTRA_INVITE_ID = "inviteId"
        const val EXTRA_PROJECT_ID = "projectId"
        const val EXTRA_STAFF_ID = "staffId"
        const val EXTRA_STAFF_NAME = "staffName"
        const val EXTRA_PROJECT_TITLE = "projectTitle"
        const val EXTRA_PHOTO = "photoUrl"

        /**
         * Notification ids: the ongoing call notification posted by foreground, and the ringing
         * notification that cancelIncoming removes.
         */
        const val NOTIFY_CALL = 4100
        const val NOTIFY_INCOMING = 4101

        /**
         * Set as the end message when the tunnel goes down while it is up and the call is not yet
         * finished.
         */
        const val VPN_MESSAGE =
            "به دلیل روشن بودن فیلترشکن امکان تماس نیست؛ برای تماس، فیلترشکن را خاموش کنید."

        /**
         * Delivers a command through startService, after configure has added any extras; an
         * exception from startService is reported and dropped, so the caller gets no signal that
         * the command was lost.
         */
        fun send(context: Context, action: String, configure: Intent.() -> Unit = {}) {
            val intent = Intent(context, GuestCallService::class.java).setAction(action)
            intent.configure()
            try {
                context.startService(intent)
            } catch (error: Exception) {
                ErrorReporter.report("Guest call command", error)
            }
        }

        fun cancelIncoming(context: Context) {
            context.getSystemService(NotificationManager::class.java).cancel(NOTIFY_INCOMING)
        }

        /**
         * Posts the ringing notification for an invite: the content and full-screen intents open
         * GuestCallActivity without accepting, the answer action opens it with accept set, and
         * decline opens it with UI_DECLINE; it dismisses itself after 45 seconds.
         */
        fun showIncoming(context: Context, inviteId: String, staffName: String, projectTitle: String) {
            val fullscreen = GuestCallActivity.incomingIntent(context, inviteId, staffName, projectTitle, false)
            val accept = GuestCallActivity.incomingIntent(context, inviteId, staffName, projectTitle, true)
            val decline = PendingIntent.getActivity(
                context,
                4103,
                Intent(context, GuestCallActivity::class.java).setAction(GuestCallActivity.UI_DECLINE),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val notification = NotificationCompat.Builder(context, "calls")
                .setSmallIcon(R.drawable.ic_stat_phone)
                .setContentTitle(context.getString(R.string.call_incoming_from, staffName))
                .setContentText(context.getString(R.string.call_project, projectTitle))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setContentIntent(fullscreen)
                .setFullScreenIntent(fullscreen, true)
                .addAction(0, context.getString(R.string.call_decline), decline)
                .addAction(0, context.getString(R.string.call_answer), accept)
                .setTimeoutAfter(45_000L)
                .build()
            // FLAG_INSISTENT keeps repeating the notification sound until the notification is
            // cancelled or dismissed.
            notification.flags = notification.flags or Notification.FLAG_INSISTENT
            context.getSystemService(NotificationManager::class.java).notify(NOTIFY_INCOMING, notification)
        }
    }

    /**
     * Every blocking step (HTTP, tunnel setup, registration polling) and every call command runs
     * here in submission order, so a command queued while connect is running waits until connect
     * returns.
     */
    private val work = Executors.newSingleThreadExecutor()
    /**
     * Main-thread handler for the 45-second no-answer check and for stopping the service.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Used only by post; one request can hold the work thread for up to 15 s to connect plus 30 s
     * for each read.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Created on the first tunnel start and then reused for later endpoint attempts.
     */
    private var backend: GoBackend? = null
    /**
     * Also holds an unregistered candidate during the endpoint loop, so a hangup or finish can
     * close a phone that is still registering.
     */
    @Volatile private var phone: SipPhone? = null
    private var proximity: PowerManager.WakeLock? = null
    /**
     * Makes a second start a no-op while a call is in progress; finish clears it.
     */
    @Volatile private var running = false
    /**
     * Set once finish has run; connect checks it between steps, and the tunnel callback checks it
     * before reporting a drop.
     */
    @Volatile private var finished = false
    /**
     * Decides the end message and whether GuestTelecom is told of a remote disconnect.
     */
    @Volatile private var localHangup = false
    /**
     * True for accepted invites, or when ACTION_ANSWER arrives before the call rings; the Incoming
     * callback then answers at once.
     */
    @Volatile private var answerWhenRings = false
    /**
     * Lets stopTunnel run more than once harmlessly, and because stopTunnel clears it before going
     * DOWN, the tunnel's own shutdown is not reported as a VPN conflict.
     */
    @Volatile private var tunnelUp = false

    private val tunnel = object : Tunnel {
        override fun getName() = "guestline-call"

        override fun onStateChange(newState: Tunnel.State) {
            // A tunnel that goes down during the call is reported as a VPN conflict.
            if (newState == Tunnel.State.DOWN && tunnelUp && !finished) {
                // Finish is queued rather than called here, so it runs in order with connect and
                // the other commands.
                work.execute { finish(VPN_MESSAGE) }
            }
        }
    }

    private val listener = object : SipListener {
        override fun onRegistration(ok: Boolean, message: String?) = Unit

        // Maps SIP call states onto CallHub phases and GuestTelecom; answer and finish are queued
        // on the work thread instead of running in the callback.
        override fun onCall(state: CallState, number: String?, name: String?) {
            when (state) {
                CallState.Dialing, CallState.RemoteRinging -> {
                    // Dialing and RemoteRinging both map to Ringing; the check registers the
                    // outgoing Telecom call and starts audio only on the first of them.
                    if (CallHub.phase != CallHub.Phase.Ringing) {
                        CallHub.phase = CallHub.Phase.Ringing
                        GuestTelecom.outgoing(this@GuestCallService)
                        startAudio()
                    }
                }
                CallState.Incoming -> {
                    CallHub.phase = CallHub.Phase.Ringing
                    GuestTelecom.incoming(this@GuestCallService, CallHub.staffName)
                    if (answerWhenRings) work.execute { answer() }
                }
                CallState.Active -> {
                    CallHub.phase = CallHub.Phase.Active
                    // Stamped so finish can tell an answered call from one that never connected.
                    CallHub.answeredAtMs = System.currentTimeMillis()
                    GuestTelecom.active()
                    startAudio()
                }
                CallState.Ended -> work.execute { finish(null) }
                else -> Unit
            }
            // Listeners are notified for every state, including the ones ignored above.
            CallHub.changed()
        }

        override fun onCallEnded(message: String?) = Unit
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * With no phone yet, mute and speaker only flip CallHub flags, which are applied once audio
     * starts; START_NOT_STICKY keeps the system from restarting a killed service with a null
     * intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_OUTGOING -> start(intent, outgoing = true)

            ACTION_ACCEPT -> start(intent, outgoing = false)

            ACTION_ANSWER -> work.execute {
                // Answers now if the call is already ringing; otherwise it records the request so
                // the Incoming callback answers it.
                if (phone?.state == CallState.Incoming) answer() else answerWhenRings = true
            }

            ACTION_HANGUP -> {
                // Set here, so connect, which holds the work thread, sees the hangup at its next check.
                localHangup = true
                work.execute {
                    // Hangup goes out before finish, because finish closes and clears the phone.
                    phone?.hangup()
                    finish(null)
                }
            }

            ACTION_MUTE -> work.execute {
                CallHub.muted = !CallHub.muted
                phone?.muted = CallHub.muted
                CallHub.changed()
            }

            ACTION_SPEAKER -> work.execute {
                CallHub.speaker = !CallHub.speaker
                route()
                CallHub.changed()
            }

            ACTION_HOLD -> work.execute {
                // A missing extra counts as resume.
                val held = intent.getBooleanExtra(EXTRA_ON, false)
                CallHub.held = held
                phone?.setHold(held)
                // Resuming unmutes the RTP session; the guest's own mute is put back.
                if (!held) phone?.muted = CallHub.muted
                CallHub.changed()
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Foreground runs before the running check, so a repeated start still refreshes the call
     * notification without starting a second call.
     */
    private fun start(intent: Intent, outgoing: Boolean) {
        foreground()
        if (running) return
        running = true
        finished = false
        localHangup = false
        CallHub.outgoing = outgoing
        // Extras replace the shared values only when present, so a missing name keeps the one
        // CallHub already holds.
        CallHub.staffName = intent.getStringExtra(EXTRA_STAFF_NAME) ?: CallHub.staffName
        CallHub.projectTitle = intent.getStringExtra(EXTRA_PROJECT_TITLE) ?: CallHub.projectTitle
        CallHub.photoUrl = intent.getStringExtra(EXTRA_PHOTO) ?: CallHub.photoUrl
        CallHub.phase = CallHub.Phase.Preparing
        CallHub.step = 0
        CallHub.message = null
        CallHub.changed()
        // Accepted invites answer as soon as the call rings; outgoing calls never do.
        answerWhenRings = !outgoing

        // An outgoing call sends projectId and staffUserId, and an accepted invite sends callId;
        // connect later adds publicKey and vpn to the same object.
        val body = JSONObject()
        if (outgoing) {
            body.put("projectId", intent.getStringExtra(EXTRA_PROJECT_ID))
            body.put("staffUserId", intent.getStringExtra(EXTRA_STAFF_ID))
        } else {
            body.put("callId", intent.getStringExtra(EXTRA_INVITE_ID))
        }
        work.execute { connect(body) }
    }

    /**
     * Blocks the work thread from key generation until a phone is registered and dialing or
     * waiting. It returns early whenever finished or localHangup is set, and any exception,
     * including a missing JSON key, ends the call with a generic retry message.
     */
    private fun connect(body: JSONObject) {
        try {
            // A fresh key pair for each call; only the public half is sent, and the portal returns
            // the tunnel settings that pair with it.
            val keys = KeyPair()
            body.put("publicKey", keys.publicKey.toBase64())
            val otherVpnActive = otherVpn()
            body.put("vpn", otherVpnActive)
            // A non-null result from VpnService.prepare means the user has not granted VPN
            // consent; when another VPN is active this check is skipped and only the vpn flag in
            // the request reports it.
            if (!otherVpnActive && VpnService.prepare(this) != null) {
                finish("اجازهٔ اتصال امن داده نشده است؛ دوباره تماس بگیرید و در پنجرهٔ اندروید «تأیید» را بزنید.")
                return
            }

            val (code, response) = post("/api/guest/calls/start", body)
            // A non-200 status or an unparseable body ends the call, using the portal's message
            // when it is present and otherwise a generic retry text.
            if (code != 200 || response == null) {
                finish(response?.optString("message").orEmpty().ifBlank {
                    "تماس برقرار نشد؛ کمی بعد دوباره تلاش کنید."
                })
                return
            }
            // A hangup during the start request is seen here, so no tunnel is brought up afterwards.
            if (finished || localHangup) return

            // Optional display fields; a blank value or the literal string "null" leaves the
            // current CallHub value unchanged.
            response.optJSONObject("staff")?.let { staff ->
                staff.optString("name").takeIf { it.isNotBlank() }?.let { CallHub.staffName = it }
                staff.optString("photoUrl").takeIf { it.isNotBlank() && it != "null" }?.let {
                    CallHub.photoUrl = it
                }
            }
            response.optString("projectTitle").takeIf { it.isNotBlank() }?.let {
                CallHub.projectTitle = it
            }
            CallHub.changed()

            // These getters throw on a missing key, which lands in the catch below and ends the
            // call.
            val tunnelInfo = response.getJSONObject("tunnel")
            val sip = response.getJSONObject("sip")
            val callerAddress = tunnelInfo.getString("address")
            val allowed = buildList {
                val array = tunnelInfo.getJSONArray("allowedIps")
                for (index in 0 until array.length()) add(array.getString(index))
            }
            // Primary host first, then the backup; blank hosts and a backup equal to the primary
            // are dropped, and if both are blank the loop never runs and the call ends as
            // unreachable.
            val endpointHosts = buildList {
                add(tunnelInfo.optString("endpointHost"))
                add(tunnelInfo.optString("endpointHostBackup"))
            }
                .filter { it.isNotBlank() }
                .distinct()

            var registeredPhone: SipPhone? = null
            for ((endpointIndex, host) in endpointHosts.withIndex()) {
                if (finished || localHangup) return

                // Tears down the previous attempt's tunnel before the next one; on the first pass
                // tunnelUp is false, so this does nothing.
                stopTunnel()
                // Step reports progress to the UI: 0 before the tunnel is up, 1 while registering,
                // 2 once a phone is registered.
                CallHub.step = 0
                CallHub.changed()

                // The peer endpoint is the host joined to endpointPort, for example host h with
                // port 51820 gives "h:51820"; keepalive defaults to 25 seconds when the portal
                // sends none.
                val config = Config.Builder()
                    .setInterface(
                        Interface.Builder()
                            .setKeyPair(keys)
                            .addAddress(InetNetwork.parse(callerAddress))
                            // Only this app is routed through the tunnel, and no DNS is set.
                            .includeApplication(packageName)
                            .build()
                    )
                    .addPeer(
                        Peer.Builder()
                            .setPublicKey(Key.fromBase64(tunnelInfo.getString("serverPublicKey")))
                            .setEndpoint(
                                InetEndpoint.parse(
                                    "$host:${tunnelInfo.getInt("endpointPort")}"
                                )
                            )
                            .addAllowedIps(allowed.map(InetNetwork::parse))
                            .setPersistentKeepalive(tunnelInfo.optInt("keepaliveSeconds", 25))
                            .build()
                    )
                    .build()

                val tunnels = backend ?: GoBackend(applicationContext).also { backend = it }
                // Any exception from setState ends the call through the catch, and tunnelUp is set
                // only after it succeeds.
                tunnels.setState(tunnel, Tunnel.State.UP, config)
                tunnelUp = true
                CallHub.step = 1
                CallHub.changed()

                val candidate = SipPhone(
                    server = sip.getString("server"),
                    serverPort = sip.getInt("port"),
                    extension = sip.getString("extension"),
                    password = sip.getString("password"),
                    displayName = sip.optString("displayName"),
                    local = callerAddress.substringBefore('/'),
                    listener = listener
                )
                // Published before start, so a hangup or finish during registration can close this
                // candidate.
                phone = candidate
                candidate.start()

                // The last host gets 15 s and earlier ones 10 s; with two hosts the polling lasts
                // at most about 25 s, plus tunnel setup time.
                val isLastEndpoint = endpointIndex == endpointHosts.lastIndex
                val registrationTimeout = if (isLastEndpoint) 15_000L else 10_000L
                val givenUp = System.currentTimeMillis() + registrationTimeout
                while (
                    System.currentTimeMillis() < givenUp &&
                    !candidate.registered &&
                    !finished &&
                    !localHangup
                ) {
                    // Polls every 200 ms, so a hangup set from another thread ends the wait within
                    // one tick.
                    Thread.sleep(200)
                }
                if (candidate.registered) {
                    registeredPhone = candidate
                    break
                }

                try {
                    candidate.close()
                } catch (_: Exception) {
                }
                // Cleared so commands and finish do not reach a closed candidate.
                phone = null
            }

            // After a hangup the queued hangup task runs finish once connect returns, so returning
            // here keeps its message.
            if (finished || localHangup) return
            if (registeredPhone == null) {
                finish("ارتباط با مرکز تماس برقرار نشد؛ کمی بعد دوباره تلاش کنید.")
                return
            }

            CallHub.step = 2
            CallHub.changed()
            // A dial target means the guest places the call; connect returns and the listener
            // takes over from Dialing.
            response.optString("dial").takeIf { it.isNotBlank() && it != "null" }?.let {
                registeredPhone.dial(it)
                return
            }

            // Without a number to dial, wait for the staff side; give up if the
            // call is still preparing after 45 seconds.
            handler.postDelayed({
                // The check runs on the work thread so it is ordered with finish; the phase leaves
                // Preparing once the call rings, becomes active or ends.
                work.execute {
                    if (CallHub.phase == CallHub.Phase.Preparing) {
                        finish("کارشناس دیگر در تماس نیست.")
                    }
                }
            }, 45_000L)
        } catch (error: Exception) {
            ErrorReporter.report("Guest call connect", error)
            finish("تماس برقرار نشد؛ کمی بعد دوباره تلاش کنید.")
        }
    }

    /**
     * Clears the auto-answer flag so a later Incoming callback cannot answer again, then starts
     * audio and answers.
     */
    private fun answer() {
        answerWhenRings = false
        startAudio()
        phone?.answer(false)
    }

    /**
     * Called on ringing, on answer and on Active, so it runs more than once per call: mode and
     * route are applied each time, while the proximity lock is created only once.
     */
    private fun startAudio() {
        val audio = getSystemService(AudioManager::class.java)
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        route()
        if (proximity == null) {
            val power = getSystemService(PowerManager::class.java)
            // The lock turns the screen off while the phone is near the face; the timeout of
            // 3·60·60·1000 = 10,800,000 ms (three hours) releases it even if finish never runs.
            if (power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                proximity = power.newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                    "guestline:guest-call"
                ).apply { acquire(3 * 60 * 60 * 1000L) }
            }
        }
    }

    /**
     * Applies CallHub.speaker in three places: RTP echo suppression (on only for speaker), the
     * Telecom connection when one exists, and the platform audio route.
     */
    private fun route() {
        RtpSession.echoSuppression = CallHub.speaker
        if (GuestTelecom.connection != null) GuestTelecom.speaker(CallHub.speaker)
        val audio = getSystemService(AudioManager::class.java)
        // API 31 and later select a communication device, and if the wanted type is not offered
        // the route is left as it is; older versions use the speakerphone flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val desired = if (CallHub.speaker) {
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            } else {
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            }
            audio.availableCommunicationDevices
                .firstOrNull { it.type == desired }
                ?.let { audio.setCommunicationDevice(it) }
        } else {
            @Suppress("DEPRECATION")
            audio.isSpeakerphoneOn = CallHub.speaker
        }
    }

    /**
     * The finished flag makes every later call (tunnel drop, Ended callback, hangup, onDestroy)
     * return at once, so teardown happens once per call.
     */
    private fun finish(message: String?) {
        if (finished) return
        finished = true

        val answered = CallHub.answeredAtMs > 0
        // An explicit message wins; otherwise an answered call reads as ended, a local hangup as
        // cancelled, an unanswered outgoing call as not answered by the staff name (or a generic
        // word when it is blank), and anything else as ended.
        CallHub.message = message ?: when {
            answered -> "تماس پایان یافت"
            localHangup -> "تماس لغو شد"
            CallHub.outgoing -> "${CallHub.staffName.ifBlank { "کارشناس" }} پاسخ نداد"
            else -> "تماس پایان یافت"
        }
        CallHub.phase = CallHub.Phase.Ended
        CallHub.changed()

        try {
            phone?.close()
        } catch (_: Exception) {
        }
        phone = null
        // Finished is already set, so the DOWN this causes cannot start a second finish.
        stopTunnel()
        // Reported as a remote disconnect unless the guest hung up.
        GuestTelecom.ended(remoteDisconnect = !localHangup)
        try {
            proximity?.release()
        } catch (_: Exception) {
        }
        proximity = null

        // Gives the audio route and mode back to normal so other apps are not left in
        // communication mode.
        val audio = getSystemService(AudioManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audio.clearCommunicationDevice()
        }
        audio.mode = AudioManager.MODE_NORMAL

        try {
            // Tells the portal the call is over; the result and any error are ignored, and the
            // request may hold the work thread up to the client timeouts.
            post("/api/guest/calls/end", JSONObject())
        } catch (_: Exception) {
        }
        // Cleared so a new start can begin another call.
        running = false
        // Removal of the notification and the stop itself run on the main thread after the
        // teardown above has finished.
        handler.post {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * Does nothing unless this service raised the tunnel, and clears the flag before going DOWN so
     * the state callback ignores the drop.
     */
    private fun stopTunnel() {
        if (!tunnelUp) return
        tunnelUp = false
        try {
            backend?.setState(tunnel, Tunnel.State.DOWN, null)
        } catch (_: Exception) {
        }
    }

    /**
     * True if any current network has the VPN transport; it is checked before this call raises its
     * own tunnel.
     */
    private fun otherVpn(): Boolean {
        val manager = getSystemService(ConnectivityManager::class.java) ?: return false
        return manager.allNetworks.any { network ->
            manager.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
    }

    /**
     * Authenticates with the WebView cookie for the portal origin and returns 401 with no request
     * when there is none; network errors throw to the caller, and a blank or non-JSON body yields
     * null alongside the real status code.
     */
    private fun post(path: String, body: JSONObject): Pair<Int, JSONObject?> {
        val baseUrl = BuildConfig.PORTAL_ORIGIN
        val cookie = CookieManager.getInstance().getCookie(baseUrl)
            ?: return 401 to null
        val request = Request.Builder()
            .url(baseUrl + path)
            .header("Cookie", cookie)
            .header("Accept", "application/json")
            .header("X-Tallavik-Portal", "guest")
            .header("X-Tallavik-CSRF", "1")
            .header("User-Agent", "GuestlineApp/${BuildConfig.VERSION_NAME}")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            return response.code to runCatching {
                if (text.isBlank()) null else JSONObject(text)
            }.getOrNull()
        }
    }

    private fun foreground() {
        val open = GuestCallActivity.openIntent(this, 41)
        val notification = NotificationCompat.Builder(this, "calls")
            .setSmallIcon(R.drawable.ic_stat_phone)
            .setContentTitle(getString(R.string.call_in_progress))
            .setContentText(CallHub.staffName)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentIntent(open)
            .build()
        // Microphone service type on API 30 and later, and no type on older versions.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        } else {
            0
        }
        try {
            ServiceCompat.startForeground(this, NOTIFY_CALL, notification, type)
        } catch (error: Exception) {
            ErrorReporter.report("Guest call foreground", error)
            // Retry without a service type if the typed start is rejected.
            try {
                ServiceCompat.startForeground(this, NOTIFY_CALL, notification, 0)
            } catch (_: Exception) {
            }
        }
    }

    override fun onDestroy() {
        // A pending 45 s wait would run on the shut-down executor, which rejects it.
        handler.removeCallbacksAndMessages(null)
        // If the service is destroyed mid-call, finish still closes the phone, tunnel and audio;
        // shutdown lets this and any tasks already queued run to completion.
        work.execute { if (!finished) finish(null) }
        work.shutdown()
        super.onDestroy()
    }
}
