/*
 * At application start, creates the low-importance, unbadged notification channel that download
 * notifications post to, taking its name and description from string resources; on Android
 * versions before Oreo nothing is created.
 */
package ph.gov.vallenor.memberapp;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

/**
 * Application entry point.
 *
 * Registers the download notification channel.
 */
public final class CoaApplication extends Application {

    public static final String CHANNEL_DOWNLOADS = "coa_downloads";

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26, so older systems skip creation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_DOWNLOADS,
                getString(AppResources.string.download_channel_name),
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(AppResources.string.download_channel_description));
        channel.setShowBadge(false);
        // Re-creating an existing channel id does not duplicate it, so calling this on every start
        // is harmless.
        manager.createNotificationChannel(channel);
    }
}
