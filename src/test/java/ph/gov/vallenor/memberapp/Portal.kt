/*
 * Builds the shared fixture for the Robolectric tests. network() rewrites the shadow
 * ConnectivityManager's active-network capabilities and replays them to every registered callback.
 * start() applies that network state before building MainActivity, so the activity's first load
 * already sees it. request() fakes the WebResourceRequest a WebView client receives, and dialog()
 * and click() read and drive the latest AlertDialog. The MainActivity extensions look views up
 * with !!, so an absent id fails with a NullPointerException.
 */
package ph.gov.vallenor.memberapp

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import ph.gov.vallenor.memberapp.ui.MainActivity

/** Test helpers: the host's network, a started main screen, and what a page would send. */
object Portal {
    /**
     * A getter, so each call returns the application of the test that is running now rather than a
     * value cached from an earlier test.
     */
    val app get() = RuntimeEnvironment.getApplication()

    /** Sets the active network's capabilities and tells every registered callback. */
    fun network(online: Boolean, validated: Boolean = online) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
        // validated defaults to online: network(true) gives INTERNET plus VALIDATED,
        // network(false) gives neither, and network(false, true) gives VALIDATED alone.
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // toList() copies the callbacks first, so a callback that registers or unregisters while
        // handling the change cannot disturb the loop; the !! throws if the shadow has no active
        // network.
        shadowOf(cm).networkCallbacks.toList().forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
    }

    fun start(link: String? = null, online: Boolean = true): ActivityController<MainActivity> {
        // The network is set before setup(), so onCreate and onResume already see the chosen
        // connectivity.
        network(online)
        // A null link gives setData(null), so the intent carries no URI.
        val intent = Intent(app, MainActivity::class.java).setData(link?.let(Uri::parse))
        // setup() drives the activity through create, start, postCreate, resume and visible in one
        // call.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * Only the URL and the main-frame flag vary; every request is a GET, is not a redirect, has a
     * gesture and carries no headers.
     */
    fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Returns null when no dialog has been shown; the cast throws if the latest dialog is not an
     * AlertDialog.
     */
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Clicks a button of the latest dialog and lets its handler run. */
    fun click(which: Int) {
        dialog()!!.getButton(which).performClick()
        // Idling runs the tasks the click posted, so the handler's effects are visible to the
        // assertions that follow.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun MainActivity.view(id: Int) = findViewById<android.view.View>(id)!!

val MainActivity.webView get() = findViewById<WebView>(AppResources.id.webView)!!

val MainActivity.loaded get() = shadowOf(webView).lastLoadedUrl

fun MainActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

/** The title of the state card, or null while the card is hidden. */
fun MainActivity.card() =
    if (view(AppResources.id.stateCard).visibility == android.view.View.VISIBLE) text(AppResources.id.stateTitle) else null
