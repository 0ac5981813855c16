/*
 * The start() helper loads the activity class named in each intent's component by reflection. So
 * the run follows whatever the manifest and the splash choose instead of naming the classes
 * itself. NATIVE graphics mode is what lets the decor view draw real pixels into the bitmap. The
 * PNG path is relative, so it resolves against the working directory of the test run.
 */
package ph.gov.vallenor.memberapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import ph.gov.vallenor.memberapp.ui.SplashActivity
import java.util.concurrent.TimeUnit

/**
 * The app's start in its host, Robolectric (README: `mvn test -Dtest=StartApp [-Dlink=URL]`).
 * Does the launcher's part only: the launcher activity from the manifest is started (with the
 * link as its data), the splash delay passes, and the activity that the splash asks for is
 * created from the splash's own intent. Prints what the main screen shows and writes
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails when the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // A blank property is ignored, so -Dlink= behaves the same as giving no link.
        System.getProperty("link")?.takeIf { it.isNotBlank() }?.let { launch.data = Uri.parse(it) }
        val splash = start(launch)
        // Advances the main looper's clock by the splash delay so the splash's delayed start runs;
        // with less time, nextStartedActivity is null and the next line fails.
        ShadowLooper.idleMainLooper(SplashActivity.SPLASH_DELAY_MS, TimeUnit.MILLISECONDS)
        // The splash's own intent is reused, so any data or extras it forwards reach the main
        // screen unchanged.
        val main = start(shadowOf(splash).nextStartedActivity)

        val toolbar = main.findViewById<Toolbar>(AppResources.id.toolbar)
        val webView = main.findViewById<WebView>(AppResources.id.webView)
        println("activity: ${main.javaClass.name}")
        println("title: ${toolbar.title}")
        println("subtitle: ${toolbar.subtitle}")
        println("loaded URL: ${shadowOf(webView).lastLoadedUrl}")
        val banner = main.findViewById<TextView>(AppResources.id.offlineBanner)
        println("offline banner: ${if (banner.visibility == View.VISIBLE) "shown" else "hidden"}")

        val root = main.window.decorView
        // The size comes from the layout done by setup(); a zero width or height would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/main-screen.png")
        // Writing fails if the target directory does not exist.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${png.absolutePath}")
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): Activity {
        // The !! requires an explicit intent; the cast is unchecked, so a non-Activity class would
        // only fail when buildActivity uses it.
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }
}
