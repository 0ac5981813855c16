/*
 * Runs each toolbar menu action of MainActivity under Robolectric. Every test starts the main
 * screen through Portal and fires an item with tap(). It then checks the WebView shadow, the next
 * started activity, the cookies or the latest dialog. base is the page the activity loads on a
 * plain start, as the sign-out test's first loaded-URL check shows.
 */
package ph.gov.vallenor.memberapp

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.webkit.CookieManager
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ph.gov.vallenor.memberapp.Portal.app
import ph.gov.vallenor.memberapp.Portal.message
import ph.gov.vallenor.memberapp.ui.MainActivity

@RunWith(RobolectricTestRunner::class)
class ToolbarMenuTest {

    private val base = "https://demo.example/"

    private val MainActivity.menu get() = findViewById<Toolbar>(R.id.toolbar).menu

    /**
     * performIdentifierAction returns false when no item has the id or nothing handles it, so the
     * assertion turns an unwired item into a failure.
     */
    private fun MainActivity.tap(id: Int) = assertTrue(menu.performIdentifierAction(id, 0))

    @Test
    fun theToolbarCarriesTheSixItems() {
        val menu = Portal.start().get().menu
        val ids = listOf(R.id.action_refresh, R.id.action_register, R.id.action_open_browser,
            R.id.action_share, R.id.action_sign_out, R.id.action_about)
        // The list is compared by position, so reordering the menu fails the test as surely as
        // dropping an item.
        assertEquals(ids, (0 until menu.size()).map { menu.getItem(it).itemId })
        assertTrue(menu.findItem(R.id.action_register).isVisible)
    }

    @Test
    fun refreshReloadsOnlineAndShowsTheOfflineCardOffline() {
        val main = Portal.start().get()
        main.tap(R.id.action_refresh)
        assertEquals(1, shadowOf(main.webView).reloadInvocations)
        Portal.network(false)
        // Offline the reload count stays at 1: refresh then shows the offline card instead of
        // reloading.
        main.tap(R.id.action_refresh)
        assertEquals(1, shadowOf(main.webView).reloadInvocations)
        assertEquals(app.getString(R.string.offline_title), main.card())
    }

    @Test
    fun registerLoadsTheRegistrationPage() {
        val main = Portal.start().get()
        main.tap(R.id.action_register)
        assertEquals("https://demo.example/register", main.loaded)
    }

    @Test
    fun openInBrowserSendsTheCurrentPageOut() {
        // The link in the start intent becomes the current page that open-in-browser hands to
        // ACTION_VIEW.
        val main = Portal.start("https://members.example/news").get()
        main.tap(R.id.action_open_browser)
        val view = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://members.example/news", view.dataString)
    }

    @Test
    fun shareOffersThePortalLink() {
        val main = Portal.start().get()
        main.tap(R.id.action_share)
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        // The shared text formats base into share_message, so the portal root is offered, not the
        // page being shown.
        assertEquals(app.getString(R.string.share_message, base), send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun signOutClearsTheSessionOnlyWhenConfirmed() {
        val main = Portal.start().get()
        val cookies = CookieManager.getInstance()
        cookies.setCookie(base, "session=abc")
        main.tap(R.id.action_sign_out)
        assertEquals(app.getString(R.string.sign_out_message), Portal.dialog()!!.message())
        // Cancelling leaves the cookie, the history and the loaded URL untouched.
        Portal.click(BUTTON_NEGATIVE)
        assertEquals("session=abc", cookies.getCookie(base))
        assertFalse(shadowOf(main.webView).wasClearHistoryCalled())
        assertEquals(base, main.loaded)

        main.tap(R.id.action_sign_out)
        // Confirming clears the cookie for base, the history, the form data and the cache, then
        // loads base plus "login".
        Portal.click(BUTTON_POSITIVE)
        assertNull(cookies.getCookie(base))
        assertTrue(shadowOf(main.webView).wasClearHistoryCalled())
        assertTrue(shadowOf(main.webView).wasClearFormDataCalled())
        assertTrue(shadowOf(main.webView).wasClearCacheCalled())
        assertEquals("https://demo.example/login", main.loaded)
    }

    @Test
    fun aboutShowsTheVersionAndHost() {
        Portal.start().get().tap(R.id.action_about)
        // The about text takes "1.1.0" as the version and the host part of base.
        assertEquals(app.getString(R.string.about_body, "1.1.0", "demo.example"), Portal.dialog()!!.message())
    }
}
