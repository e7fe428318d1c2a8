/*
 * Moves the game's WebView out of its activity into a half-screen overlay window and back, driven
 * by messages from the page. The lifecycle callbacks track a single host activity, and connect
 * keeps retrying until the page sets its ready flag, then opens a message channel. The page's
 * "open", "resume" and "restore" messages arrive on the native port. requestCompact asks for the
 * overlay permission when needed, openCompact moves the WebView into a WindowManager overlay and
 * sends the task to the back, and restore or the host resuming puts it back. The field parent is
 * non-null exactly while the WebView is in the overlay.
 */
package com.valtevik.game;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import android.widget.Toast;

public final class CompactGame extends Application implements Application.ActivityLifecycleCallbacks {
  /**
   * Target origin for postWebMessage, the same host MainActivity serves its assets from, so the
   * port is delivered only to a page loaded from there.
   */
  private static final Uri ORIGIN = Uri.parse("https://appassets.androidplatform.net");
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Native end of the channel; it stays null until connect succeeds, and a non-null value stops
   * further connect retries.
   */
  private WebMessagePort commands;
  private WebView game;
  private Activity host;
  private WindowManager windows;
  /**
   * Container the WebView was taken from; it is non-null only while the WebView is in the overlay
   * and serves everywhere as the compact-mode flag.
   */
  private ViewGroup parent;
  private int originalIndex;
  private ViewGroup.LayoutParams originalLayout;
  /**
   * Set while the system overlay-permission screen is open, so a second "open" does not launch it
   * again and onActivityResumed knows to check the grant.
   */
  private boolean awaitingGrant;

  @Override public void onCreate() {
    super.onCreate();
    registerActivityLifecycleCallbacks(this);
  }

  /**
   * Depth-first search of the view tree that returns the first WebView found, or null;
   * MainActivity adds its WebView only after a posted frame, so early calls find nothing.
   */
  private WebView findGame(View view) {
    if (view instanceof WebView) return (WebView) view;
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) {
        WebView found = findGame(group.getChildAt(index));
        if (found != null) return found;
      }
    }
    return null;
  }

  /**
   * Retries every 150 ms until the WebView exists and the page reports ready; each attempt first
   * checks that this activity is still the host and that no channel exists, so a stale or
   * duplicate retry stops itself.
   */
  private void connect(Activity activity) {
    if (activity != host || commands != null) return;
    game = findGame(activity.getWindow().getDecorView());
    if (game == null) {
      main.postDelayed(() -> connect(activity), 150);
      return;
    }
    // Verify the page owns this flag, not merely that a WebView exists.
    game.evaluateJavascript("window.tinyWindowReady === true", value -> {
      if (activity != host || commands != null) return;
      // evaluateJavascript returns the result as JSON, so boolean true arrives as the string
      // "true"; anything else, including "null" before the page has set the flag, schedules
      // another try.
      if (!"true".equals(value)) {
        main.postDelayed(() -> connect(activity), 150);
        return;
      }
      // ports[0] stays native, and ports[1] is transferred to the page inside the "tiny-window"
      // message.
      WebMessagePort[] ports = game.createWebMessageChannel();
      commands = ports[0];
      commands.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
        @Override public void onMessage(WebMessagePort port, WebMessage message) {
          // Drops messages from an old port and any that arrive after the host is gone.
          if (port != commands || host == null) return;
          if ("open".equals(message.getData())) requestCompact();
          // "resume" opens the overlay only without prompting: permission must already be granted,
          // compact mode must be off and the host must not be finishing.
          if ("resume".equals(message.getData()) && parent == null
              && !host.isFinishing() && Settings.canDrawOverlays(CompactGame.this)) openCompact();
          if ("restore".equals(message.getData()) && parent != null) restore(true);
        }
      });
      game.postWebMessage(new WebMessage("tiny-window", new WebMessagePort[]{ports[1]}), ORIGIN);
    });
  }

  /**
   * Either opens the overlay at once or sends the user to this package's overlay-permission
   * screen; onActivityResumed handles the outcome when the host comes back.
   */
  private void requestCompact() {
    if (parent != null || awaitingGrant) return;
    if (Settings.canDrawOverlays(this)) {
      openCompact();
      return;
    }
    awaitingGrant = true;
    try {
      host.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:" + getPackageName())));
    } catch (ActivityNotFoundException error) {
      awaitingGrant = false;
      explainPermission();
    }
  }

  private void explainPermission() {
    Toast.makeText(this,
        "Для окна на половину экрана разрешите Tiny Companions показ поверх других приложений.",
        Toast.LENGTH_LONG).show();
  }

  /**
   * Builds a half-screen overlay anchored top-left: in portrait full width and half height, in
   * landscape half width and full height. Example: a usable 1080×2200 area is portrait and gives
   * 1080×1100, while 2200×1080 gives 1100×1080. Math.max(1, …) keeps each dimension positive.
   */
  private WindowManager.LayoutParams bounds() {
    int width;
    int height;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowMetrics metrics = windows.getMaximumWindowMetrics();
      Rect rect = metrics.getBounds();
      // On API 30 and later the usable area is the maximum window bounds minus system bars and
      // cutout, counted even while the bars are hidden.
      Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(
          WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
      width = rect.width() - insets.left - insets.right;
      height = rect.height() - insets.top - insets.bottom;
    } else {
      Point point = new Point();
      host.getWindowManager().getDefaultDisplay().getSize(point);
      width = point.x;
      height = point.y;
    }
    boolean portrait = height >= width;
    WindowManager.LayoutParams layout = new WindowManager.LayoutParams(
        portrait ? width : Math.max(1, width / 2),
        portrait ? Math.max(1, height / 2) : height,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        PixelFormat.OPAQUE);
    layout.gravity = Gravity.TOP | Gravity.LEFT;
    layout.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    layout.setTitle("Tiny Companions compact");
    return layout;
  }

  /**
   * The window manager and bounds are obtained before the view is removed, and a failed addView
   * puts the WebView straight back, so the game is never left detached.
   */
  private void openCompact() {
    if (host == null || game == null || parent != null) return;
    Context source = this;
    // On API 30 and later an overlay window context for the host's display is used, so the window
    // manager and metrics match that display.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      source = createDisplayContext(host.getDisplay())
          .createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
    }
    windows = (WindowManager) source.getSystemService(WINDOW_SERVICE);
    WindowManager.LayoutParams layout = bounds();
    // Move the host's existing WebView into the overlay; reattach() puts it
    // back at its original position.
    parent = (ViewGroup) game.getParent();
    originalIndex = parent.indexOfChild(game);
    originalLayout = game.getLayoutParams();
    parent.removeView(game);
    try {
      windows.addView(game, layout);
    } catch (RuntimeException failure) {
      reattach();
      explainPermission();
      return;
    }
    // Sends the whole task to the back so the game stays visible only in the overlay.
    host.moveTaskToBack(true);
  }

  /**
   * Puts the WebView back with its saved layout params, clamping the index in case the parent now
   * has fewer children, then clears parent and windows to leave compact mode.
   */
  private void reattach() {
    parent.addView(game, Math.min(originalIndex, parent.getChildCount()), originalLayout);
    parent = null;
    windows = null;
  }

  /**
   * relaunch is true when the page asks to restore, so the app is brought to the front;
   * onActivityResumed passes false because the host is already in front.
   */
  private void restore(boolean relaunch) {
    if (parent == null) return;
    windows.removeViewImmediate(game);
    reattach();
    if (relaunch) {
      Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
      // SINGLE_TOP with REORDER_TO_FRONT brings the existing activity forward instead of starting
      // a new instance.
      if (launch != null) host.startActivity(launch.addFlags(
          Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }
  }

  @Override public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    // Recompute the half-screen size after rotation or display changes.
    if (parent != null) windows.updateViewLayout(game, bounds());
  }

  /**
   * Each newly created activity becomes the host; connect is posted so it runs after onCreate has
   * built the view tree.
   */
  @Override public void onActivityCreated(Activity activity, Bundle saved) {
    host = activity;
    main.post(() -> connect(activity));
  }

  /**
   * When the host returns, this either finishes a pending permission request or, if compact mode
   * is on, puts the WebView back and tells the page "foreground".
   */
  @Override public void onActivityResumed(Activity activity) {
    if (activity != host) return;
    if (awaitingGrant) {
      awaitingGrant = false;
      if (Settings.canDrawOverlays(this)) main.post(this::openCompact);
      else explainPermission();
      return;
    }
    if (parent != null) {
      restore(false);
      if (commands != null) commands.postMessage(new WebMessage("foreground"));
    }
  }

  /**
   * MainActivity.onPause sends the pause event and pauses the WebView before super.onPause
   * dispatches this callback; the posted task runs afterwards and undoes both while in the
   * overlay, so the game keeps running there.
   */
  @Override public void onActivityPaused(Activity activity) {
    if (activity != host || parent == null) return;
    main.post(() -> {
      if (parent == null || activity != host) return;
      game.onResume();
      game.evaluateJavascript(
          "window.dispatchEvent(new CustomEvent('tiny-native-pause',{detail:false}))", null);
    });
  }

  /**
   * Removes any open overlay and drops every reference to the activity and WebView, so the next
   * created activity starts connecting from scratch.
   */
  @Override public void onActivityDestroyed(Activity activity) {
    if (activity != host) return;
    if (parent != null) windows.removeViewImmediate(game);
    if (commands != null) commands.close();
    commands = null;
    game = null;
    parent = null;
    host = null;
    windows = null;
    awaitingGrant = false;
  }

  @Override public void onActivityStarted(Activity activity) {}
  @Override public void onActivityStopped(Activity activity) {}
  @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
