package ph.gov.vallenor.memberapp.ui;

/**
 * Mode 0 runs sign-out completion; any other value resets the back-press state.
 */
public final class MainRunnable implements Runnable {

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MainActivity.onSignOutComplete(activity);
                break;
            default:
                MainActivity$configureBackNavigation$1.resetBackPressed(activity);
                break;
        }
    }
    public final ph.gov.vallenor.memberapp.ui.MainActivity activity;
    public final int mode;

    public MainRunnable(ph.gov.vallenor.memberapp.ui.MainActivity mainActivity, int i) {

        this.activity = mainActivity;
        this.mode = i;
    }
}
