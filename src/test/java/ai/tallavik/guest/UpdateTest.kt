/*
 * Drives the app's update flow under Robolectric against PortalStandIn, which serves the
 * latest-version JSON and the APK held in apk, and keeps a list of the requests it got. AppUpdater
 * is called directly to check for an update, to run quiet resumed downloads and to reject a bad
 * hash. The rest of the tests go through MainActivity's update sheet: they read its texts and
 * press its button after sending PackageInstaller statuses to UpdateInstallReceiver. setUp puts
 * PortalStandIn, AppUpdater's shared values and the update cache folder back to a known start, and
 * tearDown destroys every activity a test started.
 */
package ai.tallavik.guest

import ai.tallavik.guest.sip.waitFor
import ai.tallavik.guest.stubs.PortalStandIn
import android.app.Dialog
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.time.Duration
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * 300,000 fixed bytes, so a resumed download can be compared byte for byte; hash is their
     * lowercase hex SHA-256, the form AppUpdater.check is expected to return.
     */
    private val apk = ByteArray(300_000) { (it * 7).toByte() }
    private val hash = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    /**
     * AppUpdater's download folder as the tests see it: a partial download sits there as
     * <version>.part and a finished one as <version>.apk.
     */
    private val dir = File(app.cacheDir, "update")
    /**
     * A getter, so each read asks the package manager for its installer again.
     */
    private val installer get() = app.packageManager.packageInstaller
    /**
     * Holds every activity started through start(), so tearDown can destroy them all.
     */
    private val activities = ArrayList<ActivityController<MainActivity>>()

    @Before
    fun setUp() {
        PortalStandIn.apk = apk
        PortalStandIn.versionCode = 19
        PortalStandIn.versionName = "19"
        PortalStandIn.requests.clear()
        AppUpdater.announcedVersion.value = 0
        AppUpdater.installResult.value = 0
        // lastQuietAttempt is private, so reflection sets it to 0; otherwise a quiet update run by
        // an earlier test could keep updateQuietly from downloading in this one.
        AppUpdater::class.java.getDeclaredField("lastQuietAttempt").apply { isAccessible = true }.setLong(AppUpdater, 0L)
        // Each test starts with no saved or partial download.
        dir.deleteRecursively()
    }

    /** Only one MainActivity lives at a time, as on a phone. */
    @After
    fun tearDown() {
        // Takes each activity through pause, stop and destroy, so none is still resumed when the
        // next test starts.
        activities.forEach { it.pause().stop().destroy() }
        activities.clear()
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().also { activities.add(it) }

    /** The main looper's clock keeps pace with the wait, so the sheet's half-second polls come due. */
    private fun waitUntil(what: String, condition: () -> Boolean) = waitFor(what) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        condition()
    }

    private fun serveLatest(code: Int, json: String, block: () -> Unit) {
        val path = "/api/guest-app/android/latest"
        // HttpServer.createContext refuses a path that already has a handler, so the old one is
        // removed first.
        PortalStandIn.server.removeContext(path)
        PortalStandIn.server.createContext(path) { PortalStandIn.reply(it, code, json.toByteArray(), "application/json") }
        // The finally block puts PortalStandIn.latest back even when an assertion in block fails,
        // so later tests get the normal reply.
        try { block() } finally {
            PortalStandIn.server.removeContext(path)
            PortalStandIn.server.createContext(path, PortalStandIn.latest)
        }
    }

    @Test
    fun checkOffersTheStandInsUpdateAndIgnoresOthers() {
        val update = runBlocking { AppUpdater.check() }
        // Version 19 from PortalStandIn is offered with the APK's size and hash and with a
        // download URL under the portal origin.
        assertEquals(AvailableUpdate("19", 19, apk.size.toLong(), hash, BuildConfig.PORTAL_ORIGIN + "/downloads/guest-19.apk"), update)
        PortalStandIn.versionCode = 18
        // When PortalStandIn reports version 18, nothing is offered.
        assertNull(runBlocking { AppUpdater.check() })
        val good = """"available":true,"versionCode":20,"size":1"""
        // Each reply offers version 20 but must still give null: one has no sha256, one has a
        // download URL on another host, one has status 500, and one body is not JSON. The JSON is
        // used as the assertion message, so a failure names its case.
        for ((code, json) in listOf(200 to "{$good,\"downloadUrl\":\"/d.apk\"}", 200 to "{$good,\"sha256\":\"ab\",\"downloadUrl\":\"https://elsewhere.example/d.apk\"}",
                500 to "{$good,\"sha256\":\"ab\",\"downloadUrl\":\"/d.apk\"}", 200 to "not json")) {
            serveLatest(code, json) { assertNull(json, runBlocking { AppUpdater.check() }) }
        }
    }

    @Test
    fun updateQuietlyResumesVerifiesInstallsOnceInHalfAnHour() {
        dir.mkdirs()
        // A finished APK of version 17 and the first 1000 bytes of version 19 as a partial
        // download.
        File(dir, "17.apk").writeBytes(byteArrayOf(1))
        File(dir, "19.part").writeBytes(apk.copyOf(1000))
        runBlocking { AppUpdater.updateQuietly(app) }
        // The download resumed from byte 1000 instead of starting over.
        assertTrue(PortalStandIn.requests.contains("GET /downloads/guest-19.apk Range: bytes=1000-"))
        // Only the finished 19.apk is left: 17.apk is gone and the .part file has become the full
        // APK.
        assertEquals(listOf("19.apk"), dir.list()!!.toList())
        assertTrue(File(dir, "19.apk").readBytes().contentEquals(apk))
        // single() fails unless exactly one install session was opened.
        val session = installer.allSessions.single()
        assertEquals(app.packageName, session.appPackageName)
        // The committed session's outcome is addressed to UpdateInstallReceiver.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(app).broadcastIntents.any { it.component?.className == UpdateInstallReceiver::class.java.name })

        dir.deleteRecursively()
        // The folder was just removed, so if it is still missing afterwards, this second quiet
        // update, run right after the first, downloaded nothing.
        runBlocking { AppUpdater.updateQuietly(app) }
        assertFalse(dir.exists())

        val update = runBlocking { AppUpdater.check() }!!
        // With a hash the bytes cannot match, fetch gives null; the callback passed does nothing.
        assertNull(runBlocking { AppUpdater.fetch(app, update.copy(sha256 = "0".repeat(64))) { _, _ -> } })
        // The download that did not match is deleted, not kept.
        assertEquals(emptyList<String>(), dir.list()!!.toList())
    }

    /**
     * Starts MainActivity with install permission granted or refused, asks for an update check and
     * waits until the sheet shows.
     */
    private fun open(allowed: Boolean = true): ActivityController<MainActivity> {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(allowed)
        val controller = start()
        controller.get().checkForUpdate(true)
        waitUntil("the sheet") { sheet() != null }
        return controller
    }

    /**
     * Only a dialog that is still showing counts, so a dismissed sheet reads as null.
     */
    private fun sheet(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    private fun text(id: Int) = sheet()!!.findViewById<TextView>(id).text.toString()
    private fun click() = sheet()!!.findViewById<Button>(R.id.update_action).performClick()
    private fun string(id: Int) = app.getString(id)
    /**
     * Sends the broadcast a committed install session would send, with the status and any extras
     * added by extra, then runs the main looper so the receiver and the sheet handle it right
     * away.
     */
    private fun status(status: Int, extra: Intent.() -> Unit = {}) {
        app.sendBroadcast(Intent(app, UpdateInstallReceiver::class.java).putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extra))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun sheetDownloadsInTheAppThenInstalls() {
        open()
        assertEquals(app.getString(R.string.update_version_chip, "19"), text(R.id.update_version))
        click()
        // The click downloads inside the app and then opens an install session; after that the
        // sheet shows the installing message at 100 percent.
        waitUntil("install") { installer.allSessions.isNotEmpty() }
        waitUntil("installing") { text(R.id.update_message) == string(R.string.update_installing) }
        assertEquals("100%", text(R.id.update_percent))
    }

    @Test
    fun sheetWithoutInstallPermissionOffersIt() {
        val activity = open(allowed = false).get()
        assertEquals(string(R.string.update_permission), text(R.id.update_message))
        click()
        // Without the permission, the button opens the system screen that allows installs from
        // this app.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun failedInstallTakesTheDownloadsRouteToOpenDownloads() {
        val activity = open().get()
        status(PackageInstaller.STATUS_FAILURE)
        assertEquals(string(R.string.update_install_failed), text(R.id.update_message))
        // After a failed install the button downloads again by another route; once that is done it
        // turns into the open-downloads button, which opens the system downloads list.
        click()
        waitUntil("downloaded") { text(R.id.update_action) == string(R.string.update_open_downloads) }
        click()
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).nextStartedActivity.action)
        // Opened again, the sheet follows the saved download.
        tearDown()
        // ShadowDialog remembers the last dialog across activities, so it is reset; otherwise
        // sheet() could return the destroyed activity's sheet.
        ShadowDialog.reset()
        start()
        waitUntil("resumed download") { sheet() != null && text(R.id.update_action) == string(R.string.update_open_downloads) }
    }

    @Test
    fun failedOrCorruptDownloadsFailAndAreForgotten() {
        open()
        status(PackageInstaller.STATUS_FAILURE)
        // PortalStandIn now reports version 20, and a click for version 19 ends with the failed
        // message and no saved download of 19.
        PortalStandIn.versionCode = 20
        click()
        waitUntil("failed") { text(R.id.update_message) == string(R.string.update_failed) }
        assertEquals(-1L, AppUpdater.savedDownload(app, 19))
        PortalStandIn.versionCode = 19
        // Back at version 19, but the served file is cut to 1000 bytes, so it no longer matches
        // the hash the sheet holds.
        PortalStandIn.apk = apk.copyOf(1000)
        PortalStandIn.requests.clear()
        click()
        // Right after the click a download of 19 is on record; once the file has been fetched and
        // fails its hash check, the record is dropped.
        assertTrue(AppUpdater.savedDownload(app, 19) >= 0)
        waitUntil("bad hash") { "GET /downloads/guest-19.apk" in PortalStandIn.requests && AppUpdater.savedDownload(app, 19) == -1L }
        assertEquals(string(R.string.update_failed), text(R.id.update_message))
    }

    @Test
    fun installOutcomes() {
        val activity = open().get()
        // A successful install puts the sheet back to its normal body text.
        status(PackageInstaller.STATUS_SUCCESS)
        assertEquals(string(R.string.update_body), text(R.id.update_message))
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // When the user must confirm, the intent carried in EXTRA_INTENT is started from the
        // application context.
        status(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
        status(PackageInstaller.STATUS_FAILURE_ABORTED)
        assertEquals(string(R.string.update_install_failed), text(R.id.update_message))
        click()
        waitUntil("install again") { installer.allSessions.isNotEmpty() }
        // After an aborted install, the click only opened a new session; the activity started
        // nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun announcedVersionOpensTheSheetOnlyWhileVisibleAndNewer() {
        val controller = start()
        // 18 is announced while the activity is resumed and 19 while it is paused; neither may
        // show a sheet.
        AppUpdater.announcedVersion.value = 18
        controller.pause()
        AppUpdater.announcedVersion.value = 19
        // Real time passes before the looper is drained, so a late reaction to the value would
        // still be caught by the null check.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(sheet())
        // Going back to 0 first means the 19 set after resume is a changed value, not the one
        // already held.
        AppUpdater.announcedVersion.value = 0
        shadowOf(Looper.getMainLooper()).idle()
        controller.resume()
        AppUpdater.announcedVersion.value = 19
        // Once resumed, the same announcement opens the sheet.
        waitUntil("the sheet") { sheet() != null }
    }
}
