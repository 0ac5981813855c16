/*
 * Robolectric checks of what a page may reach through MainActivity: file uploads with an optional
 * camera photo, geolocation, camera capture for media requests, and downloads. Each test calls the
 * WebChromeClient or DownloadListener the activity installed, answers the permission dialog
 * through answerPermission and feeds activity results back. It then checks what the page received
 * through the recording callbacks upload, geo and MediaRequest. Only portal origins get device
 * access, and every callback is answered once: null, false or denied on refusal, cancel or
 * destroy. A new chooser answers the one still pending.
 */
package ph.gov.vallenor.memberapp

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.Parcelable
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.widget.Button
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowToast
import ph.gov.vallenor.memberapp.Portal.app
import ph.gov.vallenor.memberapp.ui.MainActivity

@RunWith(RobolectricTestRunner::class)
class PageAccessTest {

    /** What the page was answered, in order; a null entry is a null answer. */
    private val answers = mutableListOf<List<Uri>?>()
    /**
     * Records each answer handed to the page's file-chooser callback, keeping a null result as
     * null.
     */
    private val upload = ValueCallback<Array<Uri>> { answers.add(it?.toList()) }

    @Before
    fun forgetFileProviderRoots() {
        // FileProvider keeps its roots in a static cache, which would hold an earlier test's cacheDir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * A FileChooserParams with the given accept types; multiple selects MODE_OPEN_MULTIPLE and
     * capture sets isCaptureEnabled.
     */
    private fun params(vararg types: String, multiple: Boolean = false, capture: Boolean = false) =
        object : FileChooserParams() {
            override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
            override fun getAcceptTypes() = arrayOf(*types)
            override fun isCaptureEnabled() = capture
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }

    /**
     * onShowFileChooser must answer true, meaning the activity took ownership of the callback.
     */
    private fun MainActivity.choose(params: FileChooserParams) =
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, upload, params))

    /** Answers the system's permission dialog, the activity's next started activity for result. */
    private fun MainActivity.answerPermission(granted: Boolean) {
        // The permission dialog is an activity started for result carrying the requested names.
        // Answering it grants them in the shadow app when allowed and delivers matching result
        // arrays back to the activity.
        val asked = shadowOf(this).nextStartedActivityForResult.intent
        val names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        if (granted) shadowOf(app).grantPermissions(*names)
        val results = IntArray(names.size) {
            if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        shadowOf(this).receiveResult(asked, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
    }

    /**
     * Declares a camera on the device; tests that expect a photo option or a CAMERA request call
     * this first.
     */
    private fun withCamera() = shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)

    private fun cameraOutput(intent: Intent) = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!

    /**
     * Maps a FileProvider Uri to the cached file behind it, under cacheDir/camera by its last path
     * segment.
     */
    private fun cameraFile(uri: Uri) = File(File(app.cacheDir, "camera"), uri.lastPathSegment!!)

    @Test
    fun uploadAsksForTheCameraThenAnswersThePickedFilesOrThePhoto() {
        withCamera()
        val main = Portal.start().get()
        main.choose(params("image/*", multiple = true))
        // With a camera and no permission, choosing asks for CAMERA before any chooser opens.
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
        main.answerPermission(granted = true)

        // Once granted, a chooser wraps GET_CONTENT with the accept type and multi-select, plus
        // the camera capture as its one initial intent.
        val chooser = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val content = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT, content.action)
        assertEquals("image/*", content.type)
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        fun cameraIn(chooser: Intent) =
            chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Parcelable::class.java)!!.single() as Intent
        val camera = cameraIn(chooser)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val photo = cameraOutput(camera)
        // The photo target is a FileProvider content Uri under /camera/, not a raw file path.
        assertEquals("content", photo.scheme)
        assertEquals("ph.gov.vallenor.memberapp.fileprovider", photo.authority)
        assertTrue(photo.path!!.startsWith("/camera/"))

        val picked = listOf(Uri.parse("content://docs/1"), Uri.parse("content://docs/2"))
        // Two picked documents arrive as ClipData and are answered together as one list.
        val result = Intent().apply {
            clipData = ClipData.newRawUri("", picked[0]).apply { addItem(ClipData.Item(picked[1])) }
        }
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, result)
        assertEquals(listOf(picked), answers)

        // The permission is held now, so the chooser opens at once; RESULT_OK with no data answers
        // the camera's photo Uri.
        main.choose(params("image/*"))
        val again = shadowOf(main).nextStartedActivityForResult.intent
        val taken = cameraOutput(cameraIn(again))
        shadowOf(main).receiveResult(again, Activity.RESULT_OK, null)
        assertEquals(listOf(picked, listOf(taken)), answers)
    }

    @Test
    fun uploadTypesCaptureOnlyCancelAndASecondChooser() {
        // Registers the pdf extension so ".pdf" accept types resolve to application/pdf.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        val main = Portal.start().get()
        main.choose(params(".pdf"))
        val pdf = shadowOf(main).nextStartedActivityForResult.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", pdf.type)
        assertFalse(pdf.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE))

        // Opening a second chooser answers the still-pending first one with null before anything
        // is picked.
        main.choose(params(".PDF", "text/csv"))
        assertEquals(listOf(null), answers)
        val mixed = shadowOf(main).nextStartedActivityForResult.intent
        val content = mixed.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("*/*", content.type)
        assertArrayEquals(arrayOf("application/pdf", "text/csv"), content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))

        withCamera()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Capture with the permission already held launches the camera directly, creating the
        // photo file up front, and cancelling answers null and deletes that file. The three nulls
        // are the replaced first chooser, the replaced mixed chooser and this cancel.
        main.choose(params("image/*", capture = true))
        val camera = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val photo = cameraFile(cameraOutput(camera))
        assertTrue(photo.exists())
        shadowOf(main).receiveResult(camera, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null, null, null), answers)
        assertFalse(photo.exists())
    }

    @Test
    fun uploadWithoutCameraPermissionOrAnyPickerIsAnsweredAndToldOf() {
        withCamera()
        val main = Portal.start().get()
        main.choose(params("image/*"))
        // A refused CAMERA permission toasts permission_denied and still opens a chooser, only
        // without the camera option.
        main.answerPermission(granted = false)
        assertEquals(app.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast())
        val picker = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, picker.action)
        assertFalse(picker.hasExtra(Intent.EXTRA_INITIAL_INTENTS))
        shadowOf(main).receiveResult(picker, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null), answers)

        // Capture-only with the permission refused has nothing to open, so the page is answered
        // null at once.
        main.choose(params("image/*", capture = true))
        main.answerPermission(granted = false)
        assertNull(shadowOf(main).nextStartedActivityForResult)
        assertEquals(listOf(null, null), answers)

        // With activity checking on, no picker resolves, so the callback gets null and the
        // upload_canceled toast shows.
        shadowOf(app).checkActivities(true)
        main.choose(params("text/plain"))
        assertEquals(listOf(null, null, null), answers)
        assertEquals(app.getString(R.string.upload_canceled), ShadowToast.getTextOfLatestToast())
    }

    /** Records each answer to the page as (origin, allowed, retained). */
    private val geoAnswers = mutableListOf<Triple<String, Boolean, Boolean>>()
    private val geo = GeolocationPermissions.Callback { origin, allow, retain -> geoAnswers.add(Triple(origin, allow, retain)) }

    @Test
    fun locationGoesToThePortalOnlyAndIsAskedForWhenMissing() {
        val main = Portal.start().get()
        val chrome = shadowOf(main.webView).webChromeClient
        // A non-portal origin is refused at once, without retaining the decision.
        chrome.onGeolocationPermissionsShowPrompt("https://other.example", geo)
        assertEquals(Triple("https://other.example", false, false), geoAnswers.last())

        chrome.onGeolocationPermissionsShowPrompt("https://demo.example", geo)
        // A portal origin with no location permission gets no answer until the system dialog is
        // answered.
        assertEquals(1, geoAnswers.size)
        main.answerPermission(granted = false)
        assertEquals(Triple("https://demo.example", false, false), geoAnswers.last())
        // Refusal answers false and toasts location_permission_message.
        assertEquals(app.getString(R.string.location_permission_message), ShadowToast.getTextOfLatestToast())

        chrome.onGeolocationPermissionsShowPrompt("https://demo.example", geo)
        main.answerPermission(granted = true)
        // A grant answers true without asking WebView to retain it, and another portal host is
        // then answered at once.
        assertEquals(Triple("https://demo.example", true, false), geoAnswers.last())
        chrome.onGeolocationPermissionsShowPrompt("https://members.example", geo)
        assertEquals(Triple("https://members.example", true, false), geoAnswers.last())
    }

    /** A page's media request that records what it was answered. */
    private class MediaRequest(private val from: String, vararg val wanted: String) : PermissionRequest() {
        var answer: List<String>? = null
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = arrayOf(*wanted)
        override fun grant(resources: Array<out String>) { answer = resources.toList() }
        override fun deny() { answer = emptyList() }
    }

    @Test
    fun pageCameraIsVideoOnlyForThePortal() {
        val main = Portal.start().get()
        val chrome = shadowOf(main.webView).webChromeClient
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE
        val outside = MediaRequest("https://other.example/", video)
        val withAudio = MediaRequest("https://demo.example/", video, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        // Requests from outside the portal, or asking for audio too, are denied without any
        // dialog.
        listOf(outside, withAudio).forEach { chrome.onPermissionRequest(it) }
        assertEquals(emptyList<String>(), outside.answer)
        assertEquals(emptyList<String>(), withAudio.answer)

        val refused = MediaRequest("https://demo.example/", video)
        // A portal video request waits on the CAMERA dialog; refusal denies it.
        chrome.onPermissionRequest(refused)
        assertNull(refused.answer)
        main.answerPermission(granted = false)
        assertEquals(emptyList<String>(), refused.answer)

        val asked = MediaRequest("https://demo.example/", video)
        chrome.onPermissionRequest(asked)
        // A grant passes exactly the video resource, and with the permission held a later portal
        // request is granted at once.
        main.answerPermission(granted = true)
        assertEquals(listOf(video), asked.answer)
        val held = MediaRequest("https://portal.members.example/", video)
        chrome.onPermissionRequest(held)
        assertEquals(listOf(video), held.answer)
    }

    @Test
    @Config(shadows = [DownloadManagerWithTypes::class])
    fun downloadsGoThroughDownloadManagerAndOfferToOpenTheFile() {
        val main = Portal.start().get()
        val listener = shadowOf(main.webView).downloadListener
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        // A blank URL is dropped without any toast; a foreign host fails with download_failed
        // before any request is made.
        listener.onDownloadStart(" ", "UA", null, null, 0)
        assertNull(ShadowToast.getTextOfLatestToast())
        listener.onDownloadStart("https://other.example/a.pdf", "UA", null, null, 0)
        assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(0, manager.requestCount)

        val url = "https://demo.example/files/statement.pdf"
        // The session cookie stored for this URL has to reach DownloadManager as a Cookie header.
        CookieManager.getInstance().setCookie(url, "session=abc")
        listener.onDownloadStart(url, "PageAgent/1", "attachment; filename=\"statement.pdf\"", "application/pdf", 10)
        assertEquals(app.getString(R.string.download_started, "statement.pdf"), ShadowToast.getTextOfLatestToast())
        // Reads every DownloadManager row to find the single enqueued id.
        val ids = app.getSystemService(DownloadManager::class.java).query(DownloadManager.Query()).use { rows ->
            generateSequence { if (rows.moveToNext()) rows.getLong(rows.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) else null }.toList()
        }
        val request = shadowOf(manager.getRequest(ids.single()))
        assertEquals(Uri.parse(url), request.uri)
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second == "session=abc" })
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "PageAgent/1" })
        assertEquals("application/pdf", request.mimeType)
        assertEquals("statement.pdf", request.title)
        assertTrue(request.destination.toString().endsWith("/Download/statement.pdf"))
        // The first successful download asks for POST_NOTIFICATIONS.
        val notifications = shadowOf(main).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, notifications.requestedPermissions.single())

        listener.onDownloadStart("https://demo.example/files/id.png", null, null, "image/png", 10)
        // The second request has the next id; without a page user agent it carries the WebView's
        // own.
        val agent = shadowOf(manager.getRequest(ids.single() + 1)).requestHeaders.first { it.first == "User-Agent" }.second
        assertEquals(main.webView.settings.userAgentString, agent)
        // The notification permission is not requested a second time.
        assertSame(notifications, shadowOf(main).lastRequestedPermission)
        // A capitalised HTTPS scheme ends as a failed download.
        listener.onDownloadStart("HTTPS://demo.example/files/x.pdf", null, null, null, 10)
        assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast())

        // Marking the request successful and broadcasting ACTION_DOWNLOAD_COMPLETE with its id
        // makes the activity show a snackbar whose action opens the file.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        fun openFromSnackbar() {
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.packageName)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, ids.single()))
            shadowOf(Looper.getMainLooper()).idle()
            main.findViewById<Button>(com.google.android.material.R.id.snackbar_action)!!.performClick()
        }
        openFromSnackbar()
        val open = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        // The VIEW intent takes its type from getMimeTypeForDownloadedFile, answered by the shadow
        // below.
        assertEquals("application/pdf", open.type)
        shadowOf(app).checkActivities(true)
        // With activity checking on nothing opens the PDF, so the no_app_for_file toast shows.
        openFromSnackbar()
        assertEquals(app.getString(R.string.no_app_for_file), ShadowToast.getTextOfLatestToast())
    }

    /** The host's DownloadManager, also answering a finished download's MIME type as a device does. */
    @Implements(DownloadManager::class)
    class DownloadManagerWithTypes : ShadowDownloadManager() {
        /**
         * Returns the MIME type recorded on the request, or null for an unknown id or a request
         * without one.
         */
        @Implementation
        fun getMimeTypeForDownloadedFile(id: Long) =
            getRequest(id)?.let { Shadow.extract<ShadowDownloadManager.ShadowRequest>(it).mimeType?.toString() }
    }

    @Test
    fun destroyingTheScreenAnswersEveryPendingRequest() {
        withCamera()
        val controller = Portal.start()
        val main = controller.get()
        val chrome = shadowOf(main.webView).webChromeClient
        main.choose(params("image/*"))
        val camera = MediaRequest("https://demo.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(camera)
        chrome.onGeolocationPermissionsShowPrompt("https://demo.example", geo)

        // Destroying with a file chooser, a camera request and a location prompt all pending
        // answers each: null, an empty grant list and false.
        controller.pause().stop().destroy()
        assertEquals(listOf(null), answers)
        assertEquals(emptyList<String>(), camera.answer)
        assertEquals(listOf(Triple("https://demo.example", false, false)), geoAnswers)
    }
}
