/*
 * Builds a DownloadManager request that fetches a page's file with the page's session: the URL's
 * cookies from the shared CookieManager, and the page's user agent or else the WebView's own.
 * URLUtil's guessed name is both the notification title and the file name in the public Downloads
 * folder. Any runtime failure becomes a null id.
 */
package ph.gov.vallenor.memberapp.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Hands a page's download to DownloadManager with the WebView session's cookies, so that files
 * behind the portal login download as the signed-in member.
 */
public final class DownloadHandler {

    private DownloadHandler() {}

    /**
     * Enqueues url into the public Downloads folder under the name URLUtil guesses, with a
     * notification when complete. Returns the DownloadManager id, or null when the request could
     * not be built or enqueued.
     */
    @Nullable
    public static Long enqueue(@NonNull Context context, @NonNull WebView webView, @NonNull String url,
            @Nullable String userAgent, @Nullable String contentDisposition, @Nullable String mimeType) {
        try {
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager == null) {
                return null;
            }
            // A Content-Disposition filename wins, so an attachment named statement.pdf keeps that
            // name whatever the URL path.
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            // The Request constructor throws IllegalArgumentException unless the scheme is exactly
            // lowercase http or https, which lands in the catch below.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            String cookies = CookieManager.getInstance().getCookie(url);
            // With no cookie stored for this URL the value is null, and no Cookie header is sent.
            if (cookies != null) {
                request.addRequestHeader("Cookie", cookies);
            }
            boolean noAgent = userAgent == null || userAgent.isEmpty();
            request.addRequestHeader("User-Agent",
                    noAgent ? webView.getSettings().getUserAgentString() : userAgent);
            request.setMimeType(mimeType);
            request.setTitle(fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            return manager.enqueue(request);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
