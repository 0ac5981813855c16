package ph.gov.vallenor.memberapp.ui;

/**
 * Serves two dialogs: mode 0 routes to the portal action, and any other value goes to sign-out
 * confirmation.
 */
public final class MainDialogClickListener implements android.content.DialogInterface.OnClickListener {

    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                MainActivity.onGoToPortalClicked(activity, dialog, which);
                break;
            default:
                MainActivity.onSignOutConfirmed(activity, dialog, which);
                break;
        }
    }
    public final ph.gov.vallenor.memberapp.ui.MainActivity activity;
    public final int mode;

    public MainDialogClickListener(ph.gov.vallenor.memberapp.ui.MainActivity mainActivity, int i) {

        this.activity = mainActivity;
        this.mode = i;
    }
}
