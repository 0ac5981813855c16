/*
 * Binds the splash layout: it inflates the layout or accepts an existing tree, then finds a
 * progress indicator and two text views by ID and keeps them with the FrameLayout root. inflate
 * always ends in bind. bind returns a binding only when all three views are present and otherwise
 * throws with the missing view's resource name.
 */
package ph.gov.vallenor.memberapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import ph.gov.vallenor.memberapp.AppResources;

public final class ActivitySplashBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearProgressIndicator splashProgress;

  @NonNull
  public final TextView splashStatus;

  @NonNull
  public final TextView splashVersion;

  private ActivitySplashBinding(@NonNull FrameLayout rootView,
      @NonNull LinearProgressIndicator splashProgress, @NonNull TextView splashStatus,
      @NonNull TextView splashVersion) {
    this.rootView = rootView;
    this.splashProgress = splashProgress;
    this.splashStatus = splashStatus;
    this.splashVersion = splashVersion;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching, so the caller has to place the returned
    // root view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public FrameLayout getRootLayout() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the return value is the layout root. If attachToParent is true, it is
    // attached next, and parent must then be non-null or addView throws.
    View root = inflater.inflate(AppResources.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so that a missing view can be reported by name.
    int id;
    // A failed lookup breaks out with id set to that view's ID. Checks run in field order, so with
    // two views missing, the earlier one in that order is the one reported.
    missingId: {
      id = AppResources.id.splashProgress;
      LinearProgressIndicator splashProgress = (LinearProgressIndicator) ViewBindings.findChildViewById(rootView, id);
      if (splashProgress == null) {
        break missingId;
      }

      id = AppResources.id.splashStatus;
      TextView splashStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (splashStatus == null) {
        break missingId;
      }

      id = AppResources.id.splashVersion;
      TextView splashVersion = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (splashVersion == null) {
        break missingId;
      }

      // The cast needs the passed view to be a FrameLayout. Any other type throws a
      // ClassCastException here, even after all three lookups succeeded.
      return new ActivitySplashBinding((FrameLayout) rootView, splashProgress, splashStatus,
          splashVersion);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
