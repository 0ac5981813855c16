/*
 * Robolectric checks of start-up. The application must register a low-importance downloads
 * notification channel named from string resources. The splash screen must show the version and,
 * after its delay, hand its VIEW link to MainActivity. MainActivity must load the base URL with
 * JavaScript on, file access off and the app's suffix on the user agent.
 */
package ph.gov.vallenor.memberapp

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import ph.gov.vallenor.memberapp.Portal.app
import ph.gov.vallenor.memberapp.ui.MainActivity
import ph.gov.vallenor.memberapp.ui.SplashActivity

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun applicationRegistersTheDownloadsChannel() {
        val channel = app.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(CoaApplication.CHANNEL_DOWNLOADS)!!
        assertEquals(app.getString(R.string.download_channel_name), channel.name)
        assertEquals(app.getString(R.string.download_channel_description), channel.description)
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
    }

    @Test
    fun splashShowsVersionThenStartsMainWithTheLink() {
        val link = Uri.parse("https://portal.members.example/payments")
        // The splash is launched as a deep link would be, so the link must travel on to
        // MainActivity.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, link))
            .setup().get()
        assertEquals("Version 1.1.0", splash.findViewById<TextView>(R.id.splashVersion).text.toString())
        // Nothing starts before the delay has run out.
        assertNull(shadowOf(splash).peekNextStartedActivity())

        // Advancing the main looper by exactly SPLASH_DELAY_MS runs the posted start.
        ShadowLooper.idleMainLooper(SplashActivity.SPLASH_DELAY_MS, TimeUnit.MILLISECONDS)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(link, next.data)
        // The splash finishes once it has handed off.
        assertTrue(splash.isFinishing)
    }

    @Test
    fun mainLoadsTheBaseUrlWithItsWebViewSetUp() {
        val webView = Portal.start().get().webView
        assertEquals("https://demo.example/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertFalse(webView.settings.allowFileAccess)
        assertTrue(webView.settings.userAgentString.endsWith("COAMemberApp/1.1.0"))
    }
}
