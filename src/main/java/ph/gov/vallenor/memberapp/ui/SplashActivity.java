/*
 * Shows the splash layout with the app version and fades it in. After a fixed delay it opens
 * MainActivity, carrying over the launch intent's data URI, and then finishes itself.
 */
package ph.gov.vallenor.memberapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import ph.gov.vallenor.memberapp.AppResources;
import ph.gov.vallenor.memberapp.BuildConfig;
import ph.gov.vallenor.memberapp.databinding.ActivitySplashBinding;

public final class SplashActivity extends AppCompatActivity {

    /**
     * Delay from onCreate to navigation, in milliseconds. The 320 ms fade completes well within
     * it.
     */
    public static final long SPLASH_DELAY_MS = 1100L;

    private ActivitySplashBinding binding;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivitySplashBinding.inflate(getLayoutInflater());
        setContentView(binding.getRootLayout());

        // app_version is a format string that takes the version name as its argument.
        binding.splashVersion.setText(getString(AppResources.string.app_version, BuildConfig.VERSION_NAME));

        // Simple entry fade.
        binding.getRootLayout().setAlpha(0f);
        binding.getRootLayout().animate().alpha(1f).setDuration(320L).start();

        // The posted task is not cancelled when the activity goes away, so navigateToMain checks
        // the activity's state first.
        new Handler(Looper.getMainLooper()).postDelayed(this::navigateToMain, SPLASH_DELAY_MS);
    }

    private void navigateToMain() {
        // If the activity is finishing or destroyed when the delay ends, nothing is started.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        Intent entry = getIntent();
        // Forwards the data URI, if any, so a link that opened the splash reaches MainActivity.
        intent.setData(entry != null ? entry.getData() : null);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing removes the splash, so Back from the main screen does not return to it.
        finish();
    }
}
