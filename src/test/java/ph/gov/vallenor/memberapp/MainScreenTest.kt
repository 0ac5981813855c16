/*
 * Robolectric checks of MainActivity's screen, driven by calling its WebViewClient and
 * WebChromeClient callbacks directly and by Portal helpers that start the activity, switch the
 * network and press dialog buttons. The tests cover which links stay in the WebView, which open
 * elsewhere and which are blocked. They also cover deep links and state restore, the error,
 * offline and SSL cards with their buttons, and the offline banner. Progress and subtitle, swipe
 * to refresh and the two-press exit complete the set.
 */
package ph.gov.vallenor.memberapp

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Parcel
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import ph.gov.vallenor.memberapp.Portal.app
import ph.gov.vallenor.memberapp.Portal.message
import ph.gov.vallenor.memberapp.Portal.request
import ph.gov.vallenor.memberapp.ui.MainActivity

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private val base = "https://demo.example/"

    /**
     * A host-lookup failure with a fixed description, reused for every onReceivedError call.
     */
    private val error = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "host lookup"
    }

    /**
     * The WebViewClient the activity installed, taken from the WebView's shadow.
     */
    private fun MainActivity.client() = shadowOf(webView).webViewClient

    @Test
    fun linkPolicyKeepsInPageContentOpensOthersOutsideAndBlocksTheAdminConsole() {
        val main = Portal.start().get()
        // True from shouldOverrideUrlLoading means the activity handled the URL itself and the
        // WebView does not load it; false lets the WebView go on.
        fun go(url: String, mainFrame: Boolean = true) =
            main.client().shouldOverrideUrlLoading(main.webView, request(url, mainFrame))

        // In-page schemes are left to the WebView even though they are not web schemes.
        listOf("blob:https://demo.example/1", "data:text/html,x", "about:blank", "javascript:void(0)")
            .forEach { assertFalse(it, go(it)) }
        // A subframe request to a foreign host is not intercepted; only main-frame navigation is
        // policed here.
        assertFalse(go("https://other.example/ad.js", mainFrame = false))
        assertFalse(go("https://portal.members.example/payments"))

        assertTrue(go("tel:+63123"))
        // tel: is handed to another app through a VIEW intent.
        assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse("tel:+63123")).action, shadowOf(main).nextStartedActivity.action)
        // With activity checking on, a start that nothing resolves fails, and the activity turns
        // that into the no_app_for_link toast; checking is switched off again afterwards.
        shadowOf(app).checkActivities(true)
        go("mailto:help@demo.example")
        assertEquals(app.getString(R.string.no_app_for_link), ShadowToast.getTextOfLatestToast())
        shadowOf(app).checkActivities(false)

        // A foreign web page first asks for confirmation: cancel starts nothing, OK opens the same
        // URL outside the app.
        assertTrue(go("https://other.example/page"))
        assertEquals(app.getString(R.string.external_link_message), Portal.dialog()!!.message())
        Portal.click(BUTTON_NEGATIVE)
        assertNull(shadowOf(main).nextStartedActivity)
        go("https://other.example/page")
        Portal.click(BUTTON_POSITIVE)
        assertEquals("https://other.example/page", shadowOf(main).nextStartedActivity.dataString)

        // The admin console is blocked in a members-only build: cancel stays on the current page,
        // OK goes to the dashboard instead; plain /admin counts too.
        assertTrue(go("https://demo.example/admin/users"))
        assertEquals(app.getString(R.string.members_only_message), Portal.dialog()!!.message())
        Portal.click(BUTTON_NEGATIVE)
        assertEquals(base, main.loaded)
        go("https://demo.example/admin")
        Portal.click(BUTTON_POSITIVE)
        assertEquals("https://demo.example/dashboard", main.loaded)
    }

    @Test
    fun deepLinksLoadPortalPagesOnlyAndRecreatingRestoresThePage() {
        // Launch links to foreign hosts or to the admin console fall back to the base URL, while
        // an allowed host loads as given.
        assertEquals(base, Portal.start("https://other.example/x").get().loaded)
        assertEquals(base, Portal.start("https://demo.example/admin").get().loaded)
        assertEquals("https://members.example/news", Portal.start("https://members.example/news").get().loaded)

        val controller = Portal.start()
        // On a new intent a foreign link is dropped silently, but an admin link shows the
        // members-only dialog.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/x")))
        assertEquals(base, controller.get().loaded)
        assertNull(Portal.dialog())
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://demo.example/admin")))
        assertEquals(app.getString(R.string.members_only_message), Portal.dialog()!!.message())
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.members.example/payments")))
        assertEquals("https://portal.members.example/payments", controller.get().loaded)

        // The member goes on from the linked page; recreating keeps that page, with the same link.
        shadowOf(controller.get().webView).pushEntryToHistory("https://portal.members.example/receipts")
        // The system keeps the saved state parcelled while the activity is recreated.
        val saved = Parcel.obtain().apply { writeBundle(Bundle().also(controller::saveInstanceState)) }
        // Rewinds the parcel so the bundle is read back from its start.
        saved.setDataPosition(0)
        // The restored activity gets the same launch intent, so the receipts page showing
        // afterwards proves the saved state beats the deep link.
        val restored = Robolectric.buildActivity(MainActivity::class.java, controller.get().intent)
            .setup(saved.readBundle(javaClass.classLoader)).get()
        assertEquals("https://portal.members.example/receipts", restored.loaded)
        assertEquals("https://portal.members.example/receipts", restored.webView.copyBackForwardList().currentItem!!.url)
    }

    @Test
    fun pageStatesShowForMainFrameFailuresAndRetryOrOpenInBrowser() {
        val main = Portal.start().get()
        val client = main.client()
        assertNull(main.card())
        // Subresource failures and a main-frame 404 leave the page as it is; only the main-frame
        // 503 below raises the error card.
        client.onReceivedError(main.webView, request("https://demo.example/logo.png", mainFrame = false), error)
        client.onReceivedHttpError(main.webView, request(base + "missing"), response(404))
        client.onReceivedHttpError(main.webView, request(base + "logo.png", mainFrame = false), response(503))
        assertNull(main.card())

        client.onReceivedHttpError(main.webView, request(base + "bills"), response(503))
        assertEquals(app.getString(R.string.error_title), main.card())
        assertTrue(main.text(R.id.stateMessage).contains("503"))
        // Retry hides the card and reloads the URL that failed, not the base URL.
        main.view(R.id.retryButton).performClick()
        assertNull(main.card())
        assertEquals(base + "bills", main.loaded)

        // A network error while online shows the generic error card; once offline, retry and
        // further errors show the offline card instead.
        client.onReceivedError(main.webView, request(base + "claims"), error)
        assertEquals(app.getString(R.string.error_title), main.card())
        Portal.network(false)
        main.view(R.id.retryButton).performClick()
        assertEquals(app.getString(R.string.offline_title), main.card())
        client.onReceivedError(main.webView, request(base + "claims"), error)
        assertEquals(app.getString(R.string.offline_title), main.card())

        val handler = Shadow.newInstanceOf(SslErrorHandler::class.java)
        // The SSL error object is null here; the client still cancels the load and shows the SSL
        // card.
        client.onReceivedSslError(main.webView, handler, null as SslError?)
        assertTrue(shadowOf(handler).wasCancelCalled())
        assertEquals(app.getString(R.string.ssl_error_title), main.card())
        // The browser button opens the WebView's current URL in another app.
        main.view(R.id.browserButton).performClick()
        val browser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(main.webView.url, browser.dataString)
    }

    @Test
    fun connectivityMovesTheBannerAndReloadsOnlyFromTheOfflineCard() {
        // Starting with the network down shows the banner; a validated network hides it, and a
        // connected but unvalidated one shows it again.
        val controller = Portal.start(online = false)
        val main = controller.get()
        val banner = main.view(R.id.offlineBanner)
        assertEquals(View.VISIBLE, banner.visibility)
        Portal.network(true)
        assertEquals(View.GONE, banner.visibility)
        Portal.network(true, validated = false)
        assertEquals(View.VISIBLE, banner.visibility)

        // Only the offline card reloads on reconnect: bills reloads here, while the 500 error card
        // below survives a drop and return with no reload.
        main.client().onReceivedError(main.webView, request(base + "bills"), error)
        assertEquals(app.getString(R.string.offline_title), main.card())
        Portal.network(true)
        assertNull(main.card())
        assertEquals(base + "bills", main.loaded)

        main.client().onReceivedHttpError(main.webView, request(base + "claims"), response(500))
        Portal.network(false)
        Portal.network(true)
        assertEquals(app.getString(R.string.error_title), main.card())
        assertEquals(base + "bills", main.loaded)

        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Exactly one network callback while the activity lives, and none after destroy.
        assertEquals(1, shadowOf(cm).networkCallbacks.size)
        controller.pause().stop().destroy()
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }

    @Test
    fun progressBarAndSubtitleFollowThePage() {
        val main = Portal.start().get()
        val chrome = shadowOf(main.webView).webChromeClient
        val progress = main.view(R.id.progress)
        // The bar shows while loading, hides at 100, and also hides on a 0 that follows a partial
        // value.
        chrome.onProgressChanged(main.webView, 45)
        assertEquals(View.VISIBLE, progress.visibility)
        chrome.onProgressChanged(main.webView, 100)
        assertEquals(View.GONE, progress.visibility)
        chrome.onProgressChanged(main.webView, 45)
        chrome.onProgressChanged(main.webView, 0)
        assertEquals(View.GONE, progress.visibility)

        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        // Feeds onPageFinished a WebView with a fixed title, returning it so the injected script
        // can be read.
        fun finish(title: String): WebView {
            val page = object : WebView(main) {
                override fun getTitle() = title
            }
            main.client().onPageFinished(page, base)
            return page
        }
        // The text before the " · " separator becomes the subtitle, and the finished page gets CSS
        // that hides links to /admin.
        val page = finish("Payments · Member Portal")
        assertEquals("Payments", toolbar.subtitle)
        assertTrue(shadowOf(page).lastEvaluatedJavascript.contains("a[href*=\"/admin\"]{display:none!important}"))
        // Long titles are cut to their first 34 characters: "Statement of Account for the Fisca"
        // is exactly that long.
        finish("Statement of Account for the Fiscal Year 2026 · Member Portal")
        assertEquals("Statement of Account for the Fisca", toolbar.subtitle)
        // A blank title falls back to the app_portal_name string.
        finish(" ")
        assertEquals(app.getString(R.string.app_portal_name), toolbar.subtitle)
    }

    @Test
    fun swipeToRefreshReloadsOnlineAndShowsTheOfflineCardOffline() {
        val main = Portal.start().get()
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // The refresh listener sits in the private mListener field, read by reflection to fire a
        // refresh without a gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        assertEquals(1, shadowOf(main.webView).reloadInvocations)

        Portal.network(false)
        swipe.isRefreshing = true
        // Offline, the refresh stops the spinner, keeps the reload count at 1 and shows the
        // offline card.
        listener.onRefresh()
        assertFalse(swipe.isRefreshing)
        assertEquals(1, shadowOf(main.webView).reloadInvocations)
        assertEquals(app.getString(R.string.offline_title), main.card())
    }

    @Test
    fun backGoesBackInThePageThenNeedsASecondPressWithinTwoSeconds() {
        val main = Portal.start().get()
        shadowOf(main.webView).setCanGoBack(true)
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(main.webView).goBackInvocations)

        shadowOf(main.webView).setCanGoBack(false)
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(app.getString(R.string.exit_message), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        // After 2001 ms the two-second window has passed, so the next press toasts again and only
        // the one after finishes.
        ShadowLooper.idleMainLooper(2_001, TimeUnit.MILLISECONDS)
        main.onBackPressedDispatcher.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }

    /**
     * A bare text/html response whose status and reason phrase follow the given code, for example
     * 503 with "Status 503".
     */
    private fun response(status: Int) =
        WebResourceResponse("text/html", "utf-8", status, "Status $status", emptyMap(), null)
}
