package ph.gov.vallenor.memberapp.ui;

import android.view.MenuItem;

import c.a_2;
import c.b_2;

import java.util.Map;

import l.b1_2;

/**
 * Shared MainActivity callback. mode picks the handler in b, and the cast of obj must match what
 * that mode delivers.
 */
public final class MainCallbacks implements b1_2, b_2, i0.j_2 {

    @Override
    public void b(java.lang.Object obj) {
        switch (mode) {
            case 1:
                MainActivity.onFileChooserResult(this.activity, (a_2) obj);
                return;
            case 2:
                MainActivity.onCameraWebPermissionResult(this.activity, ((Boolean) obj).booleanValue());
                return;
            case 3:
                MainActivity.onStoragePermissionResult(this.activity, ((Boolean) obj).booleanValue());
                return;
            case 4:
                MainActivity.onLocationPermissionResult(this.activity, (Map) obj);
                return;
            // Mode 0 and any unlisted value land here, so obj must then be a Boolean.
            default:
                MainActivity.onCameraChooserPermissionResult(this.activity, ((Boolean) obj).booleanValue());
                return;
        }
    }

    /**
     * Ignores mode: every instance routes toolbar menu clicks the same way.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return MainActivity.onToolbarItemClicked(this.activity, item);
    }
    public final int mode;
    public final MainActivity activity;

    public MainCallbacks(MainActivity mainActivity, int i) {

        this.activity = mainActivity;
        this.mode = i;
    }
}
