/*
 * The start: runs the app as Android would, under Robolectric (the host here). It starts the portal
 * stand-in with an update to offer, launches MainActivity through its whole start, announces the
 * stand-in's version as the portal does, and prints what the screen shows.
 */
package ai.tallavik.guest.stubs

import ai.tallavik.guest.AppUpdater
import ai.tallavik.guest.MainActivity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        PortalStandIn.apk = ByteArray(3 * 1024 * 1024) { (it * 31).toByte() }
        PortalStandIn.versionCode = 19
        PortalStandIn.versionName = "19"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppUpdater.announcedVersion.value = PortalStandIn.versionCode
        val until = System.currentTimeMillis() + 10_000
        while (ShadowDialog.getLatestDialog()?.isShowing != true && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        println("== MainActivity ==")
        print(activity.window.decorView, "")
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("== Update sheet ==")
            print(it.window!!.decorView, "")
        }
    }

    private fun print(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is WebView -> println("$indent[web] ${shadowOf(view).lastLoadedUrl}")
            is TextView -> if (view.text.isNotBlank()) println("$indent[${view.javaClass.simpleName}] ${view.text}")
            is ViewGroup -> for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
        }
    }
}
