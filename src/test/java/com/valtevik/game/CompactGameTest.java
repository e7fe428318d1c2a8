/*
 * Checks the compact half-screen mode, in which the page's WebView leaves the activity for a
 * system overlay window and comes back. Each test launches the app through Start.launch and wraps
 * the WebView's provider with MainActivityTest.record, so posted web messages can be inspected.
 * retry and page drive the connection handshake: the app asks the page whether it is ready until
 * it answers "true", then sends it one end of a message channel. send posts a page message on that
 * channel and drains the main looper so the app's handler runs. overlay tells whether the window
 * manager currently holds the WebView.
 */
package com.valtevik.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class CompactGameTest {
  /**
   * Toast text expected when the user returns from settings without having granted the overlay
   * permission.
   */
  private static final String DENIED =
      "Для окна на половину экрана разрешите Tiny Companions показ поверх других приложений.";
  private ActivityController<? extends Activity> app;
  private Activity activity;
  private ViewGroup root;
  private WebView web;
  /**
   * Latest arguments per provider method name; a later call with the same name replaces the
   * earlier one.
   */
  private Map<String, Object[]> calls;

  @Before public void launch() throws Exception {
    app = Start.launch();
    activity = app.get();
    root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    web = (WebView) root.getChildAt(0);
    // The provider must be wrapped here, before the handshake posts its message, or
    // postMessageToMainFrame would not be recorded.
    calls = MainActivityTest.record(web);
  }

  /** Lets CompactGame's next 150 ms retry run and returns the page question it asked. */
  private ValueCallback<String> retry() {
    // Advancing the clock by 150 ms fires the delayed readiness check; the assertion confirms that
    // the check is what ran.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    assertEquals("window.tinyWindowReady === true", shadowOf(web).getLastEvaluatedJavascript());
    return shadowOf(web).getLastEvaluatedJavascriptCallback();
  }

  /** Connects as the ready page does and returns the page's end of the channel. */
  private RoboWebMessagePort page() {
    retry().onReceiveValue("true");
    // Each created pair holds two ports; index 1 is the end handed to the page, as
    // connectRetriesUntilPageIsReadyThenSendsPort confirms.
    return shadowOf(web).getCreatedPorts().get(0)[1];
  }

  private void send(RoboWebMessagePort page, String message) {
    page.postMessage(new WebMessage(message));
    // The app handles page messages through the main looper, so the looper is drained before any
    // assertion.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The overlay's layout while the WebView is in it, else null. */
  private WindowManager.LayoutParams overlay() {
    ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
    return windows.getViews().contains(web) ? (WindowManager.LayoutParams) web.getLayoutParams()
        : null;
  }

  @Test public void connectRetriesUntilPageIsReadyThenSendsPort() {
    ValueCallback<String> first = retry();
    // A "null" answer means the page is not ready: no channel is created, and the next retry asks
    // again with a fresh callback.
    first.onReceiveValue("null");
    assertTrue(shadowOf(web).getCreatedPorts().isEmpty());
    ValueCallback<String> second = retry();
    assertNotSame(first, second);
    second.onReceiveValue("true");
    // The handshake message "tiny-window" carries the page's port and targets only the app-assets
    // origin.
    WebMessage sent = (WebMessage) calls.get("postMessageToMainFrame")[0];
    assertEquals("tiny-window", sent.getData());
    assertSame(shadowOf(web).getCreatedPorts().get(0)[1], sent.getPorts()[0]);
    assertEquals(Uri.parse("https://appassets.androidplatform.net"),
        calls.get("postMessageToMainFrame")[1]);
  }

  @Test public void openMovesWebViewIntoHalfScreenOverlayThatFollowsConfigurationChange() {
    ShadowSettings.setCanDrawOverlays(true);
    send(page(), "open");
    assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, overlay().type);
    assertEquals(-1, root.indexOfChild(web));
    assertTrue(shadowOf(activity).isTaskMovedToBack());
    // In the default portrait configuration the overlay is 320 wide and 235 high; after the switch
    // to landscape the two values swap.
    assertEquals(320, overlay().width);
    assertEquals(235, overlay().height);
    RuntimeEnvironment.setQualifiers("land");
    // The configuration change goes to the application, not the activity, because the overlay
    // lives outside the activity's window.
    RuntimeEnvironment.getApplication().onConfigurationChanged(
        activity.getResources().getConfiguration());
    assertEquals(235, overlay().width);
    assertEquals(320, overlay().height);
  }

  @Test public void openWithoutPermissionAsksAndChecksOnReturn() {
    RoboWebMessagePort page = page();
    send(page, "open");
    // Without the permission, the first "open" sends the user to the overlay-permission settings
    // page for this package.
    Intent asked = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
    assertEquals("package:com.valtevik.game", asked.getDataString());
    // A second "open" while that request is pending starts nothing.
    send(page, "open");
    assertNull(shadowOf(activity).getNextStartedActivity());
    // Coming back still without the permission shows DENIED and leaves no overlay.
    app.pause().resume();
    assertEquals(DENIED, ShadowToast.getTextOfLatestToast());
    assertNull(overlay());
    send(page, "open");
    ShadowSettings.setCanDrawOverlays(true);
    // Once the permission is granted, the check made on return opens the overlay after the looper
    // runs.
    app.pause().resume();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, overlay().type);
  }

  @Test public void resumeOpensOnlyWithPermissionWhileNotFinishing() {
    RoboWebMessagePort page = page();
    // "resume" never asks for the permission; with it missing, it simply does nothing.
    send(page, "resume");
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertNull(overlay());
    ShadowSettings.setCanDrawOverlays(true);
    // A finishing activity blocks "resume" even when the permission is granted.
    activity.finish();
    send(page, "resume");
    assertNull(overlay());
    shadowOf(activity).resetIsFinishing();
    send(page, "resume");
    assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, overlay().type);
  }

  @Test public void restorePutsWebViewBackAndBringsAppToFront() {
    ShadowSettings.setCanDrawOverlays(true);
    RoboWebMessagePort page = page();
    // Kept so the test can confirm that restore reattaches the WebView with its original layout
    // object.
    ViewGroup.LayoutParams layout = web.getLayoutParams();
    send(page, "open");
    send(page, "restore");
    assertNull(overlay());
    assertEquals(0, root.indexOfChild(web));
    assertSame(layout, web.getLayoutParams());
    Intent front = shadowOf(activity).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
    // Only these two flags are masked and compared, so other flags on the intent do not matter.
    assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
        front.getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
  }

  @Test public void pauseInOverlayKeepsGameRunningAndReturnSendsForeground() {
    ShadowSettings.setCanDrawOverlays(true);
    RoboWebMessagePort page = page();
    send(page, "open");
    // Pausing while the WebView sits in the overlay leaves it resumed and tells the page it is not
    // paused.
    app.pause();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(web).wasOnResumeCalled());
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("{detail:false}"));
    // Returning to the activity pulls the WebView back to index 0 and sends "foreground" to the
    // page.
    app.resume();
    assertNull(overlay());
    assertEquals(0, root.indexOfChild(web));
    assertEquals("foreground", page.getReceivedMessages().get(0));
  }

  @Test public void activityEndRemovesOverlayAndClosesPort() {
    ShadowSettings.setCanDrawOverlays(true);
    RoboWebMessagePort page = page();
    send(page, "open");
    // Tearing down the activity removes the overlay and closes the app's end of the channel.
    app.pause().stop().destroy();
    assertNull(overlay());
    assertTrue(page.getConnectedPort().isClosed());
  }
}
