/*
 * Wraps the main screen's layout. It either inflates the layout or takes an existing view tree,
 * then looks up twelve child views by ID and exposes them as final fields beside the root
 * CoordinatorLayout. Callers go through inflate, which always forwards to bind, or call bind
 * directly. Either way every view must be found or bind throws, so a constructed binding never
 * holds a missing view.
 */
package ph.gov.vallenor.memberapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import ph.gov.vallenor.memberapp.AppResources;

public final class ActivityMainBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final MaterialButton browserButton;

  @NonNull
  public final TextView offlineBanner;

  @NonNull
  public final LinearProgressIndicator progress;

  @NonNull
  public final MaterialButton retryButton;

  @NonNull
  public final CoordinatorLayout root;

  @NonNull
  public final MaterialCardView stateCard;

  @NonNull
  public final ImageView stateIcon;

  @NonNull
  public final TextView stateMessage;

  @NonNull
  public final TextView stateTitle;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final WebView webView;

  private ActivityMainBinding(@NonNull CoordinatorLayout rootView, @NonNull AppBarLayout appBar,
      @NonNull MaterialButton browserButton, @NonNull TextView offlineBanner,
      @NonNull LinearProgressIndicator progress, @NonNull MaterialButton retryButton,
      @NonNull CoordinatorLayout root, @NonNull MaterialCardView stateCard,
      @NonNull ImageView stateIcon, @NonNull TextView stateMessage, @NonNull TextView stateTitle,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull MaterialToolbar toolbar,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.browserButton = browserButton;
    this.offlineBanner = offlineBanner;
    this.progress = progress;
    this.retryButton = retryButton;
    this.root = root;
    this.stateCard = stateCard;
    this.stateIcon = stateIcon;
    this.stateMessage = stateMessage;
    this.stateTitle = stateTitle;
    this.swipeRefresh = swipeRefresh;
    this.toolbar = toolbar;
    this.webView = webView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent: the view is inflated detached and is not attached anywhere, so the
    // caller must place it, for example with setContentView.
    return inflate(inflater, null, false);
  }

  /**
   * Returns the same object as getRootLayout, typed as a plain View for callers that need nothing
   * more.
   */
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public CoordinatorLayout getRootLayout() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false even when attaching, so the return value is the layout's
    // own root rather than the parent. A non-null parent still supplies layout parameters, and
    // attaching is done by hand below.
    View root = inflater.inflate(AppResources.layout.activity_main, parent, false);
    // Precondition: parent must be non-null when attachToParent is true, otherwise addView is
    // called on null and throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves views in a fixed order and stops at the first missing one. Each cast assumes the
   * layout gives that ID a compatible type; if it does not, a ClassCastException is thrown instead
   * of the named error.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so that a missing view can be reported by name.
    int id;
    // Every break leaves this block with id still holding the ID that failed, which the code after
    // the block turns into a name. Only a run where all lookups succeed reaches the return inside.
    missingId: {
      id = AppResources.id.appBar;
      AppBarLayout appBar = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = AppResources.id.browserButton;
      MaterialButton browserButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (browserButton == null) {
        break missingId;
      }

      id = AppResources.id.offlineBanner;
      TextView offlineBanner = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (offlineBanner == null) {
        break missingId;
      }

      id = AppResources.id.progress;
      LinearProgressIndicator progress = (LinearProgressIndicator) ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = AppResources.id.retryButton;
      MaterialButton retryButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      // The root CoordinatorLayout is the view passed in, so it is cast rather than looked up and
      // id is left unchanged. A root of another type fails here with a ClassCastException.
      CoordinatorLayout root = (CoordinatorLayout) rootView;

      id = AppResources.id.stateCard;
      MaterialCardView stateCard = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
      if (stateCard == null) {
        break missingId;
      }

      id = AppResources.id.stateIcon;
      ImageView stateIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (stateIcon == null) {
        break missingId;
      }

      id = AppResources.id.stateMessage;
      TextView stateMessage = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (stateMessage == null) {
        break missingId;
      }

      id = AppResources.id.stateTitle;
      TextView stateTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (stateTitle == null) {
        break missingId;
      }

      id = AppResources.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = AppResources.id.toolbar;
      MaterialToolbar toolbar = (MaterialToolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = AppResources.id.webView;
      WebView webView = (WebView) ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // rootView is passed twice, once for the private rootView and once for the public root
      // field.
      return new ActivityMainBinding((CoordinatorLayout) rootView, appBar, browserButton,
          offlineBanner, progress, retryButton, root, stateCard, stateIcon, stateMessage,
          stateTitle, swipeRefresh, toolbar, webView);
    }
    // getResourceName gives the full resource name of the failed ID. For example, a layout with no
    // toolbar ends here with id set to AppResources.id.toolbar, and the message names that entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
