package ph.gov.vallenor.memberapp.ui;

import android.view.View;

/**
 * Carries the download ID fixed at creation and passes it, with the clicked view, to the open
 * handler.
 */
public final class DownloadClickListener implements View.OnClickListener {

    @Override
    public final void onClick(android.view.View view) {
        MainActivity$downloadReceiver$1.onOpenDownloadClicked(activity, downloadId, view);
    }
    public final long downloadId;
    public final ph.gov.vallenor.memberapp.ui.MainActivity activity;

    public DownloadClickListener(MainActivity mainActivity, long j) {

        this.activity = mainActivity;
        this.downloadId = j;
    }
}
