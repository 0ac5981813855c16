/*
 * Hosts a web portal in one WebView and connects the page's requests for files, camera, location,
 * downloads and navigation to Android. Each main-frame navigation goes through UrlPolicy, which
 * decides whether the URL stays in the WebView, goes to another app, needs a confirmation dialog
 * or is replaced by a blocked-page dialog. Requests that need a runtime permission or a picker are
 * held in nullable pending fields while an activity-result launcher runs, and that launcher's
 * callback reads the request, clears the field and answers it. Load errors, HTTP 5xx responses,
 * TLS errors and connectivity changes all share the stateMode field and one state card.
 * Reconnecting reloads failedUrl only while the card shows OFFLINE.
 */
package ph.gov.vallenor.memberapp.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Parcelable
import android.provider.MediaStore
import android.view.Menu
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.util.Locale
import ph.gov.vallenor.memberapp.BuildConfig
import ph.gov.vallenor.memberapp.R
import ph.gov.vallenor.memberapp.config.AppConfig.INSTANCE as AppConfig
import ph.gov.vallenor.memberapp.databinding.ActivityMainBinding
import ph.gov.vallenor.memberapp.download.DownloadHandler
import ph.gov.vallenor.memberapp.net.NetworkMonitor
import ph.gov.vallenor.memberapp.util.BlockReason
import ph.gov.vallenor.memberapp.util.UrlPolicy

/**
 * Single-screen WebView wrapper around the member portal.
 *
 * This activity owns the native shell: the WebView engine, file uploads (with
 * camera capture), downloads via DownloadManager, geolocation, pull-to-refresh,
 * error handling, deep links, and navigation policy.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Inflated in onCreate, and every view reference goes through it, so no member that touches
     * views may run before onCreate.
     */
    private lateinit var binding: ActivityMainBinding

    /**
     * Created and started in onCreate and stopped in onDestroy; its isOnline value decides between
     * the offline card and a reload everywhere below.
     */
    private lateinit var networkMonitor: NetworkMonitor

    /**
     * The page's upload callback for the one chooser in flight. Every path that ends a chooser
     * answers it once and then nulls it, because WebView will not offer another chooser while a
     * callback stays unanswered.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Held only while the CAMERA permission dialog is open, so cameraForChooserLauncher can build
     * the chooser afterwards with the same params.
     */
    private var pendingChooserParams: FileChooserParams? = null
    /**
     * Content Uri of the temp JPEG that createCameraIntent makes. It is set as soon as a camera
     * intent is built, and fileChooserLauncher uses it as the result when no picker Uri came back.
     */
    private var cameraUri: Uri? = null

    /**
     * Origin and callback of the one geolocation prompt waiting on the location permission dialog.
     */
    private var pendingGeo: Pair<String, GeolocationPermissions.Callback>? = null
    /**
     * WebView media request waiting on the CAMERA permission dialog; a newer request denies and
     * replaces it.
     */
    private var pendingWebPermission: PermissionRequest? = null
    /**
     * Download waiting on WRITE_EXTERNAL_STORAGE, which is only requested on API 28 and lower.
     */
    private var pendingDownload: DownloadRequest? = null

    /**
     * Set by the first back press that has no web history. A second press within 2000 ms finishes
     * the activity.
     */
    private var backPressedOnce = false
    /**
     * Which card is showing. onConnectivityChanged reloads only from OFFLINE, so ERROR and
     * SECURITY cards stay up when the network returns.
     */
    private var stateMode = StateMode.NONE
    /**
     * URL that retry and reconnection reload. It is set by main-frame errors, and onPageFinished
     * also sets it to the current page, so after a good load it holds that page.
     */
    private var failedUrl: String? = null
    /**
     * Limits the notification permission prompt to one attempt per activity instance.
     */
    private var askedForNotifications = false

    /**
     * Keeps the four DownloadListener arguments together so a download can wait for the storage
     * permission and then be replayed unchanged.
     */
    data class DownloadRequest(
        val url: String,
        val userAgent: String?,
        val contentDisposition: String?,
        val mimeType: String?,
    )

    /**
     * Gets the result of the picker, chooser or camera intent that launchIntent started, and turns
     * it into the Uri array the page's callback expects.
     */
    private val fileChooserLauncher =
        registerForActivityResult(StartActivityForResult()) { result ->
            val callback = filePathCallback ?: return@registerForActivityResult
            /**
             * Both fields are cleared before the page is answered, so a new onShowFileChooser
             * started from the page's callback finds them empty.
             */
            filePathCallback = null
            pendingChooserParams = null

            /**
             * Cancel or back deletes the unused temp photo and answers null, which WebView treats
             * as no file chosen.
             */
            if (result.resultCode != Activity.RESULT_OK) {
                cleanupCameraFile()
                callback.onReceiveValue(null)
                return@registerForActivityResult
            }

            val data = result.data
            /**
             * Example: a two-file multi-select arrives as two ClipData items; the data Uri, if it
             * repeats one of them, is skipped by the check below.
             */
            val resultUris = mutableListOf<Uri>()
            // Collect ClipData items (multi-select) and the single data Uri.
            data?.clipData?.let { clip ->
                for (i in 0 until clip.itemCount) clip.getItemAt(i)?.uri?.let { resultUris.add(it) }
            }
            // The single data Uri is added only if ClipData did not already hold it.
            data?.data?.let { if (it !in resultUris) resultUris.add(it) }
            // The camera output Uri is the answer only when no picker returned a file.
            cameraUri?.let { captured ->
                if (resultUris.isEmpty()) resultUris.add(captured)
            }

            /**
             * An empty list becomes null rather than an empty array, so "nothing chosen" looks the
             * same as a cancel.
             */
            callback.onReceiveValue(resultUris.toTypedArray().ifEmpty { null })
            /**
             * The field is cleared without deleting the file, so a later cleanupCameraFile cannot
             * remove the image the page has just been given.
             */
            cameraUri = null   // keep the captured file
        }

    /**
     * Continues onShowFileChooser after the CAMERA prompt it raised.
     */
    private val cameraForChooserLauncher =
        registerForActivityResult(RequestPermission()) { granted ->
            val params = pendingChooserParams ?: return@registerForActivityResult
            pendingChooserParams = null
            if (granted) {
                // Granted: showChooser adds the camera intent, or launches it alone when the page
                // set capture.
                showChooser(params, camera = true)
            } else {
                toast(getString(R.string.permission_denied))
                // Denied with capture set: a picker would not give the page what it asked for, so
                // the upload is cancelled.
                if (params.isCaptureEnabled) {
                    // The page asked for camera capture only; cancel the upload.
                    filePathCallback?.onReceiveValue(null)
                    filePathCallback = null
                } else {
                    // Denied without capture: the page still gets a document picker, just without
                    // the camera entry.
                    showChooser(params, camera = false)
                }
            }
        }

    /**
     * Answers the page's video request held by onPermissionRequest.
     */
    private val cameraForWebLauncher =
        registerForActivityResult(RequestPermission()) { granted ->
            val request = pendingWebPermission
            // The field is cleared first, so the same request is never granted or denied twice.
            pendingWebPermission = null
            if (request == null) return@registerForActivityResult
            // Only video is granted, because onPermissionRequest forwards only video-only
            // requests.
            if (granted) request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            else request.deny()
        }

    /**
     * Either grant is enough. Example: coarse granted and fine refused gives fineOrCoarse = true,
     * and the page is allowed.
     */
    private val locationPermissionLauncher =
        registerForActivityResult(RequestMultiplePermissions()) { grants ->
            val fineOrCoarse = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true
            // The third argument, false, stops WebView from remembering the answer, so the page's
            // next request comes through the prompt again.
            pendingGeo?.let { (origin, callback) -> callback.invoke(origin, fineOrCoarse, false) }
            pendingGeo = null
            if (!fineOrCoarse) {
                toast(getString(R.string.location_permission_message))
            }
        }

    /**
     * Replays the download that was held until the storage permission was answered.
     */
    private val storagePermissionLauncher =
        registerForActivityResult(RequestPermission()) { granted ->
            val pending = pendingDownload
            pendingDownload = null
            // A grant with nothing pending does nothing; a refusal drops the held request and
            // shows a toast.
            if (granted && pending != null) enqueueDownload(pending)
            else if (!granted) {
                toast(getString(R.string.download_permission_denied))
            }
        }

    /**
     * The answer is ignored; downloads go ahead whether or not notifications are allowed.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(RequestPermission()) { }

    /** Offers to open a download once DownloadManager reports it complete. */
    private val downloadReceiver = object : BroadcastReceiver() {
        // Registered in onStart and unregistered in onStop, so only downloads that finish while
        // the screen is visible show the snackbar.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
            // -1 is the default when the extra is missing, and such broadcasts are ignored.
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            if (id == -1L) return
            // The snackbar action passes the completed id to openDownloadedFile.
            Snackbar.make(binding.root, R.string.download_complete, Snackbar.LENGTH_LONG)
                .setAction(R.string.action_open) { openDownloadedFile(id) }
                .show()
        }
    }

    /**
     * Sets up the views, the web clients and connectivity before the first load, because a URL
     * loaded earlier would bypass the policy clients.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Makes the toolbar the action bar, which is what leads to onCreateOptionsMenu filling its
        // menu.
        setSupportActionBar(binding.toolbar)

        configureWebView()
        configureChrome()
        configureToolbar()
        configureSwipeRefresh()
        configureBackNavigation()
        configureStateCard()

        // NetworkMonitor's callback is moved onto the main thread with runOnUiThread, because
        // onConnectivityChanged touches views and the WebView.
        networkMonitor = NetworkMonitor(this) { online -> runOnUiThread { onConnectivityChanged(online) } }
        networkMonitor.start()
        // Sets the banner from the state at start-up; later changes arrive through the callback
        // above.
        binding.offlineBanner.visibility = if (networkMonitor.isOnline) View.GONE else View.VISIBLE

        // The bundle that onSaveInstanceState stored under KEY_WEB_STATE; it exists only when the
        // activity is being recreated.
        val restoredState = savedInstanceState?.getBundle(KEY_WEB_STATE)
        val deepLink = intent?.data?.toString()
        // A recreated screen restores its saved page. A fresh start loads the deep link if it is
        // internal and not blocked, or else the base URL.
        when {
            // Example: a deep link to an internal URL that blockReason flags does not load and
            // falls through to the base URL, with no dialog.
            restoredState != null -> binding.webView.restoreState(restoredState)
            deepLink != null && UrlPolicy.isInternal(deepLink) && UrlPolicy.blockReason(deepLink) == null ->
                loadUrl(deepLink)
            else -> loadUrl(AppConfig.baseUrl)
        }
    }

    /** Member-login-only builds hide admin links in the page. */
    private fun applyMemberOnlyPolish(view: WebView?) {
        // Runs after every page finish; builds whose config has memberLoginOnly off inject
        // nothing.
        if (!AppConfig.memberLoginOnly) return
        // The style element's fixed id makes the script idempotent: if onPageFinished fires again
        // on the same document, the script returns before adding a second style.
        val js = """
            (function() {
              if (document.getElementById('coa-app-member-only')) return;
              var style = document.createElement('style');
              style.id = 'coa-app-member-only';
              style.innerHTML = 'a[href*="/admin"]{display:none!important}';
              (document.head || document.documentElement).appendChild(style);
            })();
        """.trimIndent()
        // The null callback discards the script's result; the WebView may be null when the client
        // is called without one.
        view?.evaluateJavascript(js, null)
    }

    // ------------------------------------------------------------------
    // WebView setup
    // ------------------------------------------------------------------

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        // Configures the engine, its cookies, the navigation and error client, and the download
        // listener; onCreate calls it before anything loads.
        val webView = binding.webView
        webView.setBackgroundColor(getColor(R.color.coa_bg))
        webView.overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS

        webView.settings.apply {
            // Needed by the portal's pages and by the script that applyMemberOnlyPolish injects.
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadsImagesAutomatically = true
            // With onCreateWindow returning false, pages cannot open a second window, by script or
            // by link.
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            // No local file:// access.
            allowFileAccess = false
            allowContentAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            // HTTP sub-resources on an HTTPS page are blocked rather than loaded.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            mediaPlaybackRequiresUserGesture = true
            // The cache is used or bypassed according to the HTTP cache headers.
            cacheMode = WebSettings.LOAD_DEFAULT
            // Geolocation is on, but each origin still has to pass
            // onGeolocationPermissionsShowPrompt.
            setGeolocationEnabled(true)
            // No zoom.
            builtInZoomControls = false
            displayZoomControls = false
            setSupportZoom(false)
            // Appends AppConfig's suffix to the engine's default user agent, so requests carry
            // both.
            userAgentString = "$userAgentString ${AppConfig.userAgentSuffix()}"
            // Safe Browsing exists from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setSafeBrowsingEnabled(true)
            }
        }

        // CookieManager is a process-wide singleton, so these settings and signOut's clearing
        // affect every WebView in the app.
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party (cross-origin) cookies are refused.
        cookieManager.setAcceptThirdPartyCookies(webView, false)

        webView.webViewClient = object : WebViewClient() {

            // Returning true means the app handled the URL and WebView does not load it; false
            // lets WebView load it.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?,
            ): Boolean {
                val url = request?.url?.toString() ?: return false
                // Sub-resource requests must load normally; only navigation is policed.
                if (!request.isForMainFrame) return false

                // A URL that cannot be parsed, or has no scheme, gives null here and goes on to
                // the UrlPolicy checks.
                val scheme = runCatching { Uri.parse(url).scheme?.lowercase(Locale.ROOT) }.getOrNull()
                when (scheme) {
                    "blob", "data", "about", "javascript" -> return false // in-page content
                }

                // The checks run in a fixed order: external schemes go to another app, then
                // non-internal URLs need confirmation, then internal URLs may still be blocked.
                // Only an internal URL with no block reason returns false.
                if (UrlPolicy.isExternalScheme(url)) {
                    openExternally(url)
                    return true
                }
                if (!UrlPolicy.isInternal(url)) {
                    confirmExternalLink(url)   // ask before leaving the portal
                    return true
                }
                UrlPolicy.blockReason(url)?.let { reason ->
                    showBlockedDialog(reason)
                    return true
                }
                return false
            }

            // A new load removes any card, because its result decides whether a new card is
            // needed.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                hideState()
                binding.progress.visibility = View.VISIBLE
                binding.progress.progress = 0
            }

            // Hides the card again once the new content is drawn, in case one was shown after
            // onPageStarted.
            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                hideState()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                binding.progress.visibility = View.GONE
                binding.swipeRefresh.isRefreshing = false
                // Records the loaded page as the retry target, so retry and reconnection reload
                // where the user was.
                view?.url?.let { failedUrl = it }
                // Updates the toolbar subtitle from the page title and then applies the
                // member-only style.
                updateSubtitle(view?.title)
                applyMemberOnlyPolish(view)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                super.onReceivedError(view, request, error)
                // Failed images or scripts do not replace the page with a card; only main-frame
                // errors do.
                if (request?.isForMainFrame != true) return
                failedUrl = request.url?.toString()
                binding.progress.visibility = View.GONE
                binding.swipeRefresh.isRefreshing = false
                // The monitor decides the card: offline gives the OFFLINE card, which reconnection
                // retries, and online gives ERROR, which only the retry button retries.
                if (!networkMonitor.isOnline) {
                    showState(
                        StateMode.OFFLINE,
                        R.drawable.ic_wifi_off,
                        R.string.offline_title,
                        R.string.offline_message,
                    )
                } else {
                    showState(
                        StateMode.ERROR,
                        R.drawable.ic_error_outline,
                        R.string.error_title,
                        R.string.error_message,
                    )
                }
            }

            // Only main-frame 5xx responses show a card; a 404 or 403 page shows as the server
            // sent it.
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?,
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                // A missing response object is ignored.
                val status = errorResponse?.statusCode ?: return
                // Example: a main-frame 503 shows the ERROR card with the status formatted into
                // error_http; a 503 for an image is ignored.
                if (request?.isForMainFrame == true && status >= 500) {
                    failedUrl = request.url?.toString()
                    showState(
                        StateMode.ERROR,
                        R.drawable.ic_error_outline,
                        R.string.error_title,
                        getString(R.string.error_http, status),
                    )
                }
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?,
            ) {
                // Never proceed through a TLS problem — that would defeat the point of HTTPS.
                handler?.cancel()
                // The SECURITY mode is not OFFLINE, so reconnection never retries it
                // automatically; only the card buttons leave it.
                showState(
                    StateMode.SECURITY,
                    R.drawable.ic_lock,
                    R.string.ssl_error_title,
                    R.string.ssl_error_message,
                )
            }
        }

        // The content-length argument is not used.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            onDownloadRequested(url, userAgent, contentDisposition, mimeType)
        }
    }

    // ------------------------------------------------------------------
    // Chrome client: progress, file upload, geolocation, media permissions
    // ------------------------------------------------------------------

    private fun configureChrome() {
        // Handles progress, geolocation, camera permission, file uploads and window requests, and
        // answers each page request on every branch.
        binding.webView.webChromeClient = object : WebChromeClient() {

            // Example: 0 and 100 hide the bar, and 45 shows it at 45.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                binding.progress.progress = newProgress
                binding.progress.visibility =
                    if (newProgress in 1..99) View.VISIBLE else View.GONE
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?,
            ) {
                // Without an origin or a callback there is nothing to answer.
                if (origin == null || callback == null) return
                // The origin is checked with the same isInternal rule that is used for navigation.
                if (!UrlPolicy.isInternal(origin)) {
                    callback.invoke(origin, false, false)   // never share location with another origin
                    return
                }
                // If the app already holds a location permission, the origin is allowed without a
                // system prompt.
                if (hasLocationPermission()) {
                    callback.invoke(origin, true, false)
                    return
                }
                // Resolve any older request before holding this one.
                pendingGeo?.let { it.second.invoke(it.first, false, false) }
                // Held until locationPermissionLauncher's callback answers it.
                pendingGeo = origin to callback
                locationPermissionLauncher.launch(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                )
            }

            /** Camera access requested by an internal page (video only). */
            override fun onPermissionRequest(request: PermissionRequest?) {
                // A null request has nothing to grant or deny.
                if (request == null) return
                val origin = request.origin?.toString()
                // Requests with no origin or from outside the portal are denied.
                if (origin == null || !UrlPolicy.isInternal(origin)) {
                    request.deny()
                    return
                }
                // Example: video alone goes on; video plus audio, or audio alone, is denied below.
                val wantsVideo = request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                val wantsAudio = request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                if (wantsVideo && !wantsAudio) {
                    // Video-only capture is granted once the app holds the camera permission.
                    if (hasCameraPermission()) {
                        request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                    } else {
                        // Denies an older request still waiting, so every request gets an answer
                        // before the field is replaced.
                        pendingWebPermission?.deny()
                        pendingWebPermission = request
                        cameraForWebLauncher.launch(Manifest.permission.CAMERA)
                    }
                } else {
                    request.deny()
                }
            }

            // Returning true takes ownership of the callback, and every later path must answer it
            // exactly once.
            override fun onShowFileChooser(
                view: WebView?,
                callback: ValueCallback<Array<Uri>>?,
                params: FileChooserParams?,
            ): Boolean {
                // Returning false leaves the upload to WebView without a picker.
                if (callback == null || params == null) return false
                // Replace any chooser still in flight — never leave the page waiting forever.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = callback
                pendingChooserParams = params

                // Offer the camera when no types are given or images are accepted.
                val acceptTypes = params.acceptTypes
                // Example: [""] counts as all blank and offers the camera; ["image/png"] offers
                // it; ["application/pdf"] does not.
                val wantsCameraCapture = acceptTypes.all { it.isBlank() } ||
                    acceptTypes.any { it.startsWith("image/") || it == "*/*" || it.contains("image") }
                // When the camera is wanted and present but not permitted, the chooser is deferred
                // until cameraForChooserLauncher gets the answer.
                if (wantsCameraCapture && hasCameraFeature()) {
                    if (!hasCameraPermission()) {
                        cameraForChooserLauncher.launch(Manifest.permission.CAMERA)
                        return true
                    }
                }
                // Reached with permission already held, or when the camera is not wanted or the
                // device has none; the flag is true only when all three conditions hold.
                showChooser(params, camera = wantsCameraCapture && hasCameraFeature() && hasCameraPermission())
                return true
            }

            /** target=_blank / window.open(): no extra windows are created. */
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?,
            ): Boolean = false
        }
    }

    private fun showChooser(params: FileChooserParams, camera: Boolean) {
        val mimeTypes = normalizeMimeTypes(params.acceptTypes)
        val content = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = if (mimeTypes.size == 1) mimeTypes.first() else "*/*"
            putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
            if (params.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
        }
        // createCameraIntent also sets cameraUri, and it returns null when the temp file cannot be
        // made.
        val cameraIntent = if (camera) createCameraIntent() else null

        // When capture is set but no camera intent could be built, the code falls through to the
        // ordinary chooser.
        if (params.isCaptureEnabled && cameraIntent != null) {
            launchIntent(cameraIntent)   // capture requested → camera only
            return
        }
        // The camera entry is offered next to the document pickers as an initial intent.
        val chooser = Intent.createChooser(content, getString(R.string.file_chooser_title))
        if (cameraIntent != null) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(cameraIntent))
        }
        launchIntent(chooser)
    }

    /**
     * The camera and the chooser both go through fileChooserLauncher, so one callback turns either
     * result into the page's answer.
     */
    private fun launchIntent(intent: Intent) {
        try {
            fileChooserLauncher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            // With no app to handle the intent, the page is answered null so its file input is not
            // left waiting.
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
            toast(getString(R.string.upload_canceled))
        }
    }

    private fun normalizeMimeTypes(acceptTypes: Array<String>): List<String> {
        if (acceptTypes.isEmpty()) return listOf("*/*")
        val result = acceptTypes
            .mapNotNull { raw ->
                val type = raw.trim()
                when {
                    type.isEmpty() -> null
                    type.startsWith(".") -> MimeTypeMap.getSingleton()   // bare extensions are legal
                        .getMimeTypeFromExtension(type.substring(1).lowercase())
                        ?: "*/*"
                    type.contains("/") -> type
                    else -> "*/*"
                }
            }
            .distinct()
        return result.ifEmpty { listOf("*/*") }
    }

    /**
     * Creates a temp JPEG under cacheDir/camera and returns an ACTION_IMAGE_CAPTURE intent that
     * writes to it through a content Uri.
     */
    private fun createCameraIntent(): Intent? {
        val dir = File(cacheDir, "camera").apply { mkdirs() }
        val file = runCatching { File.createTempFile("COA_", ".jpg", dir) }.getOrNull() ?: return null
        // getUriForFile needs a FileProvider declared with the authority "<package>.fileprovider"
        // that covers this cache folder.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        cameraUri = uri
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // Putting the Uri in clipData is what makes the read and write grant flags apply to
            // it; the flags do not cover a Uri passed only in an extra.
            clipData = ClipData.newRawUri("coa_capture", uri)
        }
    }

    /**
     * Deletes the temp photo through the same provider Uri; failures are ignored and the field is
     * cleared either way.
     */
    private fun cleanupCameraFile() {
        val uri = cameraUri ?: return
        cameraUri = null
        runCatching { contentResolver.delete(uri, null, null) }
    }

    // ------------------------------------------------------------------
    // Permissions
    // ------------------------------------------------------------------

    private fun hasCameraFeature(): Boolean =
        packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    private fun hasCameraPermission(): Boolean =
        hasPermission(Manifest.permission.CAMERA)

    /**
     * Either location permission is enough to allow an internal origin.
     */
    private fun hasLocationPermission(): Boolean =
        hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
            hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)

    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    // ------------------------------------------------------------------
    // Downloads
    // ------------------------------------------------------------------

    private fun onDownloadRequested(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
    ) {
        // A blank URL is dropped without a message.
        if (url.isNullOrBlank()) return
        // Downloads from outside the portal are refused with the download-failed toast.
        if (!UrlPolicy.isInternal(url)) {
            toast(getString(R.string.download_failed))
            return
        }
        val request = DownloadRequest(url, userAgent, contentDisposition, mimeType)
        // On API 28 and lower the download waits for WRITE_EXTERNAL_STORAGE, and
        // storagePermissionLauncher replays it.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            !hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ) {
            pendingDownload = request
            storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }
        // The notification prompt is reached only on this direct path; a download replayed after
        // the storage prompt skips it.
        maybeAskForNotificationPermission()
        enqueueDownload(request)
    }

    private fun enqueueDownload(request: DownloadRequest) {
        // DownloadHandler returns the download id, or null when the download was not enqueued.
        val id = DownloadHandler.enqueue(
            this,
            binding.webView,
            request.url,
            request.userAgent,
            request.contentDisposition,
            request.mimeType,
        )
        if (id == null) {
            toast(getString(R.string.download_failed))
            return
        }
        // The file name in the toast is guessed here from the same URL, disposition and MIME type.
        val fileName = URLUtil.guessFileName(request.url, request.contentDisposition, request.mimeType)
        toast(getString(R.string.download_started, fileName))
    }

    /** Asked once on Android 13+, before a download is enqueued. */
    private fun maybeAskForNotificationPermission() {
        // The flag is set before the permission check, so even when the permission is already
        // granted there is no second attempt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (askedForNotifications) return
        askedForNotifications = true
        if (!hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Opens a completed download in a viewer app; a missing manager or Uri returns quietly.
     */
    private fun openDownloadedFile(downloadId: Long) {
        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager ?: return
        val uri = manager.getUriForDownloadedFile(downloadId) ?: return
        val mime = manager.getMimeTypeForDownloadedFile(downloadId) ?: "*/*"
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime)
            // The viewer gets read access to the download's Uri.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // If no app can open the file, the user sees the no_app_for_file toast.
        runCatching { startActivity(intent) }
            .onFailure { toast(getString(R.string.no_app_for_file)) }
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    // ------------------------------------------------------------------
    // Navigation policy + dialogs
    // ------------------------------------------------------------------

    private fun confirmExternalLink(url: String) {
        // Cancel only closes the dialog; the WebView stays on the current page because the
        // navigation was already overridden.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.external_link_title)
            .setMessage(R.string.external_link_message)
            .setPositiveButton(R.string.external_link_open) { _, _ -> openExternally(url) }
            .setNegativeButton(R.string.external_link_cancel, null)
            .show()
    }

    /**
     * Each branch assigns title and message, and Kotlin needs the when to cover every BlockReason
     * for both to be definitely assigned, so a new reason will not compile until it is added here.
     */
    private fun showBlockedDialog(reason: BlockReason) {
        val title: Int
        val message: Int
        when (reason) {
            BlockReason.ADMIN_CONSOLE -> {
                title = R.string.members_only_title
                message = R.string.members_only_message
            }
            BlockReason.REGISTRATION -> {
                title = R.string.registration_blocked_title
                message = R.string.registration_blocked_message
            }
        }
        // The positive button sends the user to the dashboard instead of the blocked page.
        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.action_go_to_portal) { _, _ -> loadUrl(AppConfig.dashboardUrl) }
            .setNegativeButton(R.string.action_close, null)
            .show()
    }

    /**
     * Hands the URL to another app with ACTION_VIEW; if no app can take it, the user sees a toast.
     */
    private fun openExternally(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            toast(getString(R.string.no_app_for_link))
        }
    }

    // ------------------------------------------------------------------
    // Connectivity
    // ------------------------------------------------------------------

    private fun onConnectivityChanged(online: Boolean) {
        // Only a change back to online, while the OFFLINE card shows, reloads; the order is
        // failedUrl, then the current URL, then the base URL.
        binding.offlineBanner.visibility = if (online) View.GONE else View.VISIBLE
        if (online && stateMode == StateMode.OFFLINE) {
            hideState()
            loadUrl(failedUrl ?: binding.webView.url ?: AppConfig.baseUrl)
        }
    }

    // ------------------------------------------------------------------
    // State card (offline / error / security)
    // ------------------------------------------------------------------

    enum class StateMode { NONE, OFFLINE, ERROR, SECURITY }

    /**
     * Retry and open-in-browser are the only buttons on the card.
     */
    private fun configureStateCard() {
        binding.retryButton.setOnClickListener {
            hideState()
            // Retry while still offline shows the offline card again instead of loading.
            if (!networkMonitor.isOnline) {
                showState(
                    StateMode.OFFLINE,
                    R.drawable.ic_wifi_off,
                    R.string.offline_title,
                    R.string.offline_message,
                )
            } else {
                loadUrl(failedUrl ?: binding.webView.url ?: AppConfig.baseUrl)
            }
        }
        // Opens the current page, or the base URL, outside the app.
        binding.browserButton.setOnClickListener { openExternally(binding.webView.url ?: AppConfig.baseUrl) }
    }

    /**
     * Resetting stateMode here keeps onConnectivityChanged from reloading once the card has been
     * dismissed.
     */
    private fun hideState() {
        stateMode = StateMode.NONE
        binding.stateCard.visibility = View.GONE
    }

    /**
     * Fades the card in from alpha 0 over 180 ms.
     */
    private fun showState(
        mode: StateMode,
        iconRes: Int,
        titleRes: Int,
        messageRes: Int,
    ) {
        stateMode = mode
        binding.stateIcon.setImageResource(iconRes)
        binding.stateTitle.setText(titleRes)
        binding.stateMessage.setText(messageRes)
        binding.stateCard.visibility = View.VISIBLE
        binding.stateCard.alpha = 0f
        binding.stateCard.animate().alpha(1f).setDuration(180).start()
    }

    /**
     * Overload that takes ready-formatted text, used for the HTTP-status message.
     */
    private fun showState(
        mode: StateMode,
        iconRes: Int,
        titleRes: Int,
        message: String,
    ) {
        stateMode = mode
        binding.stateIcon.setImageResource(iconRes)
        binding.stateTitle.setText(titleRes)
        binding.stateMessage.text = message
        binding.stateCard.visibility = View.VISIBLE
    }

    // ------------------------------------------------------------------
    // Toolbar, swipe-refresh, back navigation
    // ------------------------------------------------------------------

    /** The support action bar fills the toolbar's menu from here, after setSupportActionBar. */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflates the menu that configureToolbar's listener handles.
        menuInflater.inflate(R.menu.menu_main, menu)
        // The register item is shown only when AppConfig allows registration.
        menu.findItem(R.id.action_register)?.isVisible = AppConfig.allowRegistration
        return true
    }

    private fun configureToolbar() {
        // Returning true marks an item as handled; unknown ids return false.
        binding.toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_refresh -> {
                    // Offline, refresh shows the offline card instead of reloading.
                    if (networkMonitor.isOnline) binding.webView.reload()
                    else showState(
                        StateMode.OFFLINE,
                        R.drawable.ic_wifi_off,
                        R.string.offline_title,
                        R.string.offline_message,
                    )
                    true
                }
                R.id.action_register -> {
                    loadUrl(AppConfig.registerUrl)
                    true
                }
                R.id.action_open_browser -> {
                    openExternally(binding.webView.url ?: AppConfig.baseUrl)
                    true
                }
                R.id.action_share -> {
                    sharePortal()
                    true
                }
                R.id.action_sign_out -> {
                    confirmSignOut()
                    true
                }
                R.id.action_about -> {
                    showAbout()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Pull-to-refresh reloads only when online.
     */
    private fun configureSwipeRefresh() {
        binding.swipeRefresh.setColorSchemeColors(
            getColor(R.color.coa_navy),
            getColor(R.color.coa_gold),
        )
        binding.swipeRefresh.setProgressBackgroundColorSchemeColor(getColor(R.color.coa_surface))
        binding.swipeRefresh.setOnRefreshListener {
            if (networkMonitor.isOnline) {
                binding.webView.reload()
            } else {
                // Stops the spinner by hand, because no load will reach onPageFinished to stop it.
                binding.swipeRefresh.isRefreshing = false
                showState(
                    StateMode.OFFLINE,
                    R.drawable.ic_wifi_off,
                    R.string.offline_title,
                    R.string.offline_message,
                )
            }
        }
    }

    /**
     * Back first walks the WebView history; only with no history does the double-press exit apply.
     */
    private fun configureBackNavigation() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    when {
                        binding.webView.canGoBack() -> binding.webView.goBack()
                        backPressedOnce -> finish()
                        else -> {
                            backPressedOnce = true
                            toast(getString(R.string.exit_message))
                            // Disarms the exit after 2000 ms, so a later single press only shows
                            // the toast again.
                            Handler(Looper.getMainLooper()).postDelayed({ backPressedOnce = false }, 2_000)
                        }
                    }
                }
            },
        )
    }

    /**
     * Example: "Claims · Portal" gives "Claims"; a blank title gives app_portal_name; longer text
     * is cut to 34 characters.
     */
    private fun updateSubtitle(pageTitle: String?) {
        val slug = pageTitle?.substringBefore(" · ")?.trim().orEmpty()
        binding.toolbar.subtitle = if (slug.isEmpty()) getString(R.string.app_portal_name) else slug.take(34)
    }

    /**
     * Shares the base URL, formatted into share_message, as plain text.
     */
    private fun sharePortal() {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message, AppConfig.baseUrl))
        }
        startActivity(Intent.createChooser(intent, getString(R.string.action_share)))
    }

    /**
     * Shows the version name and AppConfig.baseHost.
     */
    private fun showAbout() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.about_title)
            .setMessage(
                getString(R.string.about_body, BuildConfig.VERSION_NAME, AppConfig.baseHost),
            )
            .setPositiveButton(R.string.action_close, null)
            .show()
    }

    // ------------------------------------------------------------------
    // Sign out — clear cookies and every local store, then go to login
    // ------------------------------------------------------------------

    private fun confirmSignOut() {
        // Signing out happens only after confirmation.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.sign_out_title)
            .setMessage(R.string.sign_out_message)
            .setPositiveButton(R.string.sign_out_confirm) { _, _ -> signOut() }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    /**
     * Clears cookies, web storage, history, form data and cache, and only then loads the login
     * page, so the login request is not sent with the old session cookies.
     */
    private fun signOut() {
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookies {
            // Writes the now-empty cookie store to disk before the rest of the clean-up.
            cookieManager.flush()
            WebStorage.getInstance().deleteAllData()
            val webView = binding.webView
            webView.clearHistory()
            webView.clearFormData()
            // true also removes cached files on disk, not only the in-memory cache.
            webView.clearCache(true)
            runOnUiThread {
                hideState()
                loadUrl(AppConfig.loginUrl)
            }
        }
    }

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------

    override fun onSaveInstanceState(outState: Bundle) {
        // The WebView's back-forward state goes in a nested bundle under KEY_WEB_STATE, which
        // onCreate restores instead of loading a URL.
        val webState = Bundle()
        binding.webView.saveState(webState)
        outState.putBundle(KEY_WEB_STATE, webState)
        super.onSaveInstanceState(outState)
    }

    /**
     * Handles a link delivered to the running activity; setIntent makes later getIntent calls
     * return this intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val url = intent.data?.toString() ?: return
        if (!UrlPolicy.isInternal(url)) return   // only internal links are handled
        // A blocked internal link shows the dialog; any other internal link loads.
        UrlPolicy.blockReason(url)?.let(::showBlockedDialog) ?: loadUrl(url)
    }

    override fun onPause() {
        // Writes the session cookies to disk in case the process is killed in the background.
        CookieManager.getInstance().flush()   // persist cookies
        super.onPause()
    }

    /**
     * Receives download completions only while the screen is started; any registration failure is
     * ignored.
     */
    override fun onStart() {
        super.onStart()
        runCatching {
            ContextCompat.registerReceiver(
                this,
                downloadReceiver,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
        }
    }

    override fun onStop() {
        // runCatching absorbs the exception thrown when the receiver was never registered.
        runCatching { unregisterReceiver(downloadReceiver) }
        super.onStop()
    }

    /**
     * Answers every pending page request negatively before the WebView goes away; the WebView is
     * torn down last.
     */
    override fun onDestroy() {
        networkMonitor.stop()
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        pendingWebPermission?.deny()
        pendingWebPermission = null
        pendingGeo?.let { it.second.invoke(it.first, false, false) }
        pendingGeo = null
        // Loading is stopped and child views removed before destroy.
        binding.webView.apply {
            stopLoading()
            clearHistory()
            removeAllViews()
            destroy()
        }
        super.onDestroy()
    }

    /**
     * The only path these members use to load a URL.
     */
    private fun loadUrl(url: String) {
        binding.webView.loadUrl(url)
    }

    private companion object {
        /**
         * Bundle key shared by onSaveInstanceState and onCreate.
         */
        const val KEY_WEB_STATE = "coa_web_state"
        const val TAG = "MainActivity"
    }
}
