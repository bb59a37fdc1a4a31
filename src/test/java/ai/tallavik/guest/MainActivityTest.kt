package ai.tallavik.guest

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithThePortalInTheWebView() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = activity.findViewById<WebView>(R.id.web)
        assertEquals(BuildConfig.PORTAL_ORIGIN, shadowOf(web).lastLoadedUrl)
    }
}
