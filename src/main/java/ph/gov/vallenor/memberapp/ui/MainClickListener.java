package ph.gov.vallenor.memberapp.ui;

import android.view.View;

/**
 * Mode 0 handles the state retry click; any other value opens the page externally.
 */
public final class MainClickListener implements View.OnClickListener {

    @Override
    public final void onClick(android.view.View view) {
        switch (mode) {
            case 0:
                MainActivity.onStateRetryClicked(activity, view);
                break;
            default:
                MainActivity.onOpenExternallyClicked(activity, view);
                break;
        }
    }
    public final ph.gov.vallenor.memberapp.ui.MainActivity activity;
    public final int mode;


    public MainClickListener(MainActivity mainActivity, int i) {

        this.activity = mainActivity;
        this.mode = i;
    }
}
