package ai.tallavik.guest.call

import ai.tallavik.guest.BuildConfig
import ai.tallavik.guest.MainActivity
import ai.tallavik.guest.R
import ai.tallavik.guest.sip.RtpSession
import ai.tallavik.guest.sip.SipPhone
import ai.tallavik.guest.sip.waitFor
import ai.tallavik.guest.stubs.CallCenterStandIn
import ai.tallavik.guest.stubs.GoBackendStandIn
import ai.tallavik.guest.stubs.MicrophoneStandIn
import ai.tallavik.guest.stubs.PortalStandIn
import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.wireguard.crypto.Key
import java.net.URL
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class GuestCallTest {
    private val app = RuntimeEnvironment.getApplication()
    private val center = CallCenterStandIn()
    private val notifications = app.getSystemService(NotificationManager::class.java)
    /**
     * The running service; it is set back to null once destroyed, so deliver() builds a new one
     * for the next command.
     */
    private var service: ServiceController<GuestCallService>? = null
    /**
     * The start id passed to onStartCommand, counted up over the whole test.
     */
    private var commands = 0
    private val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
    /**
     * How many outgoing and incoming Telecom calls deliver() has already allowed, so that each
     * call is allowed only once.
     */
    private var telecomCalls = 0 to 0
    private val phases = CopyOnWriteArrayList<CallHub.Phase>()
    /**
     * Records CallHub.phase each time the hub notifies, skipping a repeat of the last phase, so
     * phases ends up with the phases in order, none twice in a row.
     */
    private val record: () -> Unit = { if (phases.lastOrNull() != CallHub.phase) phases.add(CallHub.phase) }

    @Before
    fun setUp() {
        MicrophoneStandIn.install()
        // A null result means VPN consent is already given, so calls go ahead without a consent
        // screen.
        ShadowVpnService.setPrepareResult(null)
        CallHub.reset()
        CallHub.staffName = ""
        CallHub.projectTitle = ""
        CallHub.listen(record)
        // In the tests below extension 200 answers and 300 keeps ringing; ringTimeoutMs stops that
        // ringing after 1500 ms.
        center.staff["200"] = 300L
        center.staff["300"] = -1L
        center.ringTimeoutMs = 1500
        PortalStandIn.callCenter = center
        // Portal staff s1 and s2 map to extensions 200 and 300, and project p1 to the title shown
        // on the call screen.
        PortalStandIn.staff["s1"] = PortalStandIn.Staff("Sara", "200", null)
        PortalStandIn.staff["s2"] = PortalStandIn.Staff("Reza", "300", null)
        PortalStandIn.projects["p1"] = "Lobby"
        PortalStandIn.requests.clear()
        GoBackendStandIn.configs.clear()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The portal page signs the guest in; its cookie is the web session that calls reuse.
        val page = URL(BuildConfig.PORTAL_ORIGIN).openConnection()
        CookieManager.getInstance().setCookie(BuildConfig.PORTAL_ORIGIN, page.getHeaderField("Set-Cookie"))
    }

    @After
    fun tearDown() {
        CallHub.unlisten(record)
        service?.destroy()
        center.close()
    }

    /**
     * Hands the commands sent to GuestCallService to one running instance, and lets Telecom take the
     * calls it was given (on the main thread, as the system would), as Android does.
     */
    private fun deliver() {
        // Only calls added since the last pass are allowed, in the order Telecom recorded them.
        telecom.allOutgoingCalls.drop(telecomCalls.first).forEach { telecom.allowOutgoingCall(it) }
        telecom.allIncomingCalls.drop(telecomCalls.second).forEach { telecom.allowIncomingCall(it) }
        telecomCalls = telecom.allOutgoingCalls.size to telecom.allIncomingCalls.size
        // Drains every service start Robolectric queued. Each goes to the running instance unless
        // that instance stopped itself; in that case a new instance is built and created first.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val controller = service?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
                ?: Robolectric.buildService(GuestCallService::class.java, intent).create().also { service = it }
            // Each command gets the next start id, the way the system numbers onStartCommand
            // calls.
            controller.get().onStartCommand(intent, 0, ++commands)
        }
    }

    /**
     * Each poll hands over pending commands and runs the main looper before it tests condition, so
     * callbacks posted to the main thread take effect during the wait.
     */
    private fun waitUntil(what: String, seconds: Int = 10, condition: () -> Boolean) = waitFor(what, seconds) {
        deliver()
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * Waits for the Ended phase, checks its message, then waits until the service has stopped
     * itself.
     */
    private fun ended(message: String, seconds: Int = 10) {
        waitUntil("the end", seconds) { CallHub.phase == CallHub.Phase.Ended }
        assertEquals(message, CallHub.message)
        waitUntil("the service stops") { shadowOf(service!!.get()).isStoppedBySelf }
    }

    private fun call(staffId: String = "s1") = GuestCallService.send(app, GuestCallService.ACTION_OUTGOING) {
        putExtra(GuestCallService.EXTRA_PROJECT_ID, "p1").putExtra(GuestCallService.EXTRA_STAFF_ID, staffId)
    }

    private fun screen(intent: Intent) = Robolectric.buildActivity(GuestCallActivity::class.java, intent).setup()

    /**
     * Returns the first button in the window whose label matches exactly; throws if there is none.
     */
    private fun Activity.button(label: String): Button = views(window.decorView).filterIsInstance<Button>().first { it.text == label }
    /**
     * Texts of TextViews whose own visibility is VISIBLE, in tree order; a hidden parent does not
     * remove them.
     */
    private fun Activity.texts() = views(window.decorView).filterIsInstance<TextView>().filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
    /**
     * Depth-first list of a view and everything under it, each parent before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Starts a call the way the portal page does, through MainActivity's JavaScript interface. It
     * then opens the call screen MainActivity launched and waits until the call is active.
     */
    private fun activeCall(): ActivityController<GuestCallActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val portal = shadowOf(main.findViewById<WebView>(R.id.web)).getJavascriptInterface("TallavikGuest") as MainActivity.Portal
        portal.startCall("p1", "s1", "Sara", "Lobby", null)
        val screen = screen(shadowOf(main).nextStartedActivity)
        waitUntil("active") { CallHub.phase == CallHub.Phase.Active }
        return screen
    }

    @Test
    fun portalCallRunsThroughTheTunnelToActiveThenHangsUp() {
        val screen = activeCall().get()
        // Exactly these phases in this order, with nothing repeated in between.
        assertEquals(listOf(CallHub.Phase.Preparing, CallHub.Phase.Ringing, CallHub.Phase.Active), phases)
        assertEquals(GuestCallService.NOTIFY_CALL, shadowOf(service!!.get()).lastForegroundNotificationId)
        // Throws unless the public key the service sent in the portal's start request is a valid
        // base64 WireGuard key.
        Key.fromBase64(PortalStandIn.lastStart!!.getString("publicKey"))
        // One tunnel configuration with one peer, pointed at the endpoint the test expects.
        assertEquals("127.0.0.1:51820", GoBackendStandIn.configs.single().peers.single().endpoint.get().toString())
        assertTrue(center.received.any { it.startsWith("INVITE sip:200@127.0.0.1 ") })
        val connection = GuestTelecom.connection!!
        assertEquals(Connection.STATE_ACTIVE, connection.state)
        assertTrue(screen.texts().containsAll(listOf("Sara", app.getString(R.string.call_project, "Lobby"), "در تماس")))

        // Clicking the hang-up button during an active call ends it through the service.
        screen.button("قطع تماس").performClick()
        ended("تماس پایان یافت")
        assertTrue(screen.texts().contains("تماس پایان یافت"))
        // On an ended call the button only closes the screen.
        screen.button("قطع تماس").performClick()
        // On the ended call the click finishes the screen and sends no further command to the
        // service.
        assertTrue(screen.isFinishing && shadowOf(app).peekNextStartedService() == null)
        // The portal was told the call ended; Telecom's connection was closed as a local hang-up
        // and released; the center got a BYE.
        assertTrue("POST /api/guest/calls/end" in PortalStandIn.requests)
        assertEquals(DisconnectCause.LOCAL, connection.disconnectCause.code)
        assertNull(GuestTelecom.connection)
        waitUntil("BYE") { center.received.any { it.startsWith("BYE ") } }
    }

    @Test
    fun controlsFromTheScreenAndFromTelecomReachTheCall() {
        val controller = activeCall()
        val screen = controller.get()
        // Mute, speaker and hold are pressed on the screen; hold must reach the center as a
        // re-INVITE carrying a=sendonly.
        screen.button("بی‌صدا").performClick()
        screen.button("بلندگو").performClick()
        screen.button("انتظار").performClick()
        waitUntil("hold") { CallHub.held && center.received.any { it.startsWith("INVITE ") && it.contains("a=sendonly") } }
        // The speaker also turned on echo suppression, a flag held on RtpSession itself and not on
        // a single session.
        assertTrue(CallHub.muted && CallHub.speaker && RtpSession.echoSuppression)
        GuestTelecom.connection!!.onUnhold()
        // The service's SipPhone is private, so reflection reads it to check that unhold from
        // Telecom keeps the microphone muted.
        val phone = GuestCallService::class.java.getDeclaredField("phone").apply { isAccessible = true }
        waitUntil("unhold, still muted") {
            !CallHub.held && center.received.last { it.startsWith("INVITE ") }.contains("a=sendrecv") && (phone.get(service!!.get()) as SipPhone).muted
        }
        val connection = GuestTelecom.connection!!
        // A disconnect from Telecom ends the call, as the screen's button does.
        connection.onDisconnect()
        ended("تماس پایان یافت")
        // The service is destroyed and forgotten, so the next command builds a new one.
        service!!.destroy()
        service = null

        // The ended call's screen is handed a new call: it starts clean, so a hang-up while it rings cancels.
        controller.newIntent(Intent(app, GuestCallActivity::class.java).setAction(GuestCallService.ACTION_OUTGOING)
            .putExtra(GuestCallService.EXTRA_PROJECT_ID, "p1").putExtra(GuestCallService.EXTRA_STAFF_ID, "s2"))
        // The new intent cleared the mute and speaker left over from the ended call.
        assertTrue(!CallHub.muted && !CallHub.speaker)
        waitUntil("ringing") { CallHub.phase == CallHub.Phase.Ringing }
        screen.button("قطع تماس").performClick()
        ended("تماس لغو شد")
        // Reset, because the flag the speaker set is not tied to this call.
        RtpSession.echoSuppression = false
    }

    @Test
    fun invitationIsAnsweredDeclinedOrTimesOut() {
        PortalStandIn.invitations["inv1"] = "s1"
        GuestCallService.showIncoming(app, "inv1", "Sara", "Lobby")
        val invitation = shadowOf(notifications).getNotification(GuestCallService.NOTIFY_INCOMING)
        // The notification has two actions, decline first and answer second; the indices used
        // below depend on that order.
        assertEquals(listOf("رد تماس", "پاسخ"), invitation.actions.map { it.title.toString() })
        val incoming = screen(shadowOf(invitation.fullScreenIntent).savedIntent).get()
        assertTrue(incoming.texts().containsAll(listOf("Sara", "تماس ورودی", "پاسخ")))
        // Opening the screen from the answer action removes the invitation notification.
        screen(shadowOf(invitation.actions[1].actionIntent).savedIntent)
        assertNull(shadowOf(notifications).getNotification(GuestCallService.NOTIFY_INCOMING))
        // Telecom allows the incoming call only after the answer.
        deliver()
        // This is waitFor, not waitUntil: after this one deliver(), the answer must reach Active
        // with no more commands handed over and without the main looper being run.
        waitFor("answered") { CallHub.phase == CallHub.Phase.Active }
        // The center holds a single binding, and callWith gives the id of that binding's call.
        val callId = center.callWith(center.bindings.keys.single())!!
        waitUntil("Telecom's incoming call") { GuestTelecom.connection != null }
        val connection = GuestTelecom.connection!!
        assertEquals(Connection.STATE_ACTIVE, connection.state)
        // A hang-up from the center ends the call as a remote disconnect.
        center.hangup(callId)
        ended("تماس پایان یافت")
        assertEquals(DisconnectCause.REMOTE, connection.disconnectCause.code)
        service!!.destroy()
        service = null

        GuestCallService.showIncoming(app, "inv2", "Sara", "Lobby")
        // The decline action's intent opens the screen, which finishes at once and removes the
        // notification.
        val decline = shadowOf(shadowOf(notifications).getNotification(GuestCallService.NOTIFY_INCOMING).actions[0].actionIntent).savedIntent
        assertTrue(screen(decline).get().isFinishing)
        assertNull(shadowOf(notifications).getNotification(GuestCallService.NOTIFY_INCOMING))

        // An invitation no longer open: nobody calls, and the wait ends after 45 s.
        CallHub.reset()
        GuestCallService.send(app, GuestCallService.ACTION_ACCEPT) { putExtra(GuestCallService.EXTRA_INVITE_ID, "gone") }
        // The test treats step 2 as the phone having registered; no call then comes for the
        // invitation id "gone".
        waitUntil("registered") { CallHub.step == 2 }
        // A short real pause, then 45 s of main-looper time, so a timeout kept on the main looper
        // comes due without a real 45 s wait.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45))
        ended("کارشناس دیگر در تماس نیست.")
    }

    @Test
    fun callScreenAsksForConsentAndClearsTheFinishedCall() {
        val consent = Intent("android.net.vpn.CONSENT")
        // VpnService.prepare now returns a consent intent, so consent is not yet given.
        ShadowVpnService.setPrepareResult(consent)
        val start = Intent(app, GuestCallActivity::class.java).setAction(GuestCallService.ACTION_OUTGOING)
            .putExtra(GuestCallService.EXTRA_PROJECT_ID, "p1").putExtra(GuestCallService.EXTRA_STAFF_ID, "s1")
        val controller = screen(start)
        // The screen asks for consent first and starts no service until it gets an answer.
        val asked = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals(consent.action, asked.intent.action)
        assertNull(shadowOf(app).peekNextStartedService())
        // Refused: the service still starts and ends the call with its instructions.
        shadowOf(controller.get()).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        ended("اجازهٔ اتصال امن داده نشده است؛ دوباره تماس بگیرید و در پنجرهٔ اندروید «تأیید» را بزنید.")
        // Finishing and destroying the screen of an ended call puts CallHub back to Idle.
        controller.get().finish()
        controller.pause().stop().destroy()
        assertEquals(CallHub.Phase.Idle, CallHub.phase)
    }

    /**
     * Starts one outgoing call from a reset CallHub and runs during while the call proceeds. It
     * then expects the call to end with message within seconds and destroys the service, so the
     * next call starts a new one.
     */
    private fun fails(message: String, seconds: Int = 10, staffId: String = "s1", during: () -> Unit = {}) {
        CallHub.reset()
        call(staffId)
        during()
        ended(message, seconds)
        service!!.destroy()
        service = null
    }

    @Test
    fun failuresEndTheCallWithTheirMessages() {
        // The cases are an unknown staff id, then s2, whose extension rings until the center's
        // ring timeout, then a hang-up while s2 rings.
        fails("کارشناس پیدا نشد.", staffId = "nobody")
        fails("Reza پاسخ نداد", staffId = "s2")
        fails("تماس لغو شد", staffId = "s2") {
            waitUntil("ringing") { CallHub.phase == CallHub.Phase.Ringing }
            GuestCallService.send(app, GuestCallService.ACTION_HANGUP)
        }
        // Dropping the tunnel during an active call ends it with the service's VPN message.
        fails(GuestCallService.VPN_MESSAGE) {
            waitUntil("active") { CallHub.phase == CallHub.Phase.Active }
            GoBackendStandIn.drop()
        }
        // Without the session cookie, the call fails with its own message.
        CookieManager.getInstance().removeAllCookies(null)
        fails("تماس برقرار نشد؛ کمی بعد دوباره تلاش کنید.")

        // The active network now reports a VPN transport; setUp runs again to put back the session
        // cookie removed above.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val vpn = ShadowNetworkCapabilities.newInstance()
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, vpn)
        setUp()
        fails("فیلترشکن روشن است؛ برای تماس آن را خاموش کنید.")
        // The portal's start request still went out, and it reported that a VPN was on.
        assertEquals(true, PortalStandIn.lastStart!!.getBoolean("vpn"))
    }

    @Test
    fun backupHostIsTriedWhenTheFirstDoesNotRegister() {
        // With the center unreachable the first host never registers, and the service builds a
        // second tunnel, to localhost instead of 127.0.0.1.
        center.reachable = false
        call()
        waitUntil("the backup host", 15) { GoBackendStandIn.configs.size == 2 }
        assertEquals("localhost", GoBackendStandIn.configs[1].peers.single().endpoint.get().host)
        center.reachable = true
        waitUntil("active") { CallHub.phase == CallHub.Phase.Active }
        GuestCallService.send(app, GuestCallService.ACTION_HANGUP)
        ended("تماس پایان یافت")
        service!!.destroy()
        service = null

        // Unreachable throughout, the call ends with the call-center message; 30 s leaves time for
        // both hosts to be tried.
        center.reachable = false
        fails("ارتباط با مرکز تماس برقرار نشد؛ کمی بعد دوباره تلاش کنید.", 30)
        // A hang-up while the first host registers ends the call at once.
        fails("تماس لغو شد") {
            waitUntil("the tunnel") { CallHub.step == 1 }
            GuestCallService.send(app, GuestCallService.ACTION_HANGUP)
        }
    }
}
