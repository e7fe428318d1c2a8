/*
 * Checks MainActivity: the startup screen shown over the WebView, serving of bundled assets
 * through shouldInterceptRequest, local-only navigation, the TinyNative bridge, JavaScript dialogs
 * shown as native dialogs, the import and export file pickers, and handling of back, pause and
 * resume. Each test launches through Start.launch; the content root holds the WebView at index 0
 * and, while it is shown, the startup screen at index 1. Requests are built with Start.request,
 * and record is shared with CompactGameTest to capture provider calls that ShadowWebView does not
 * keep.
 */
package com.valtevik.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewProvider;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The page MainActivity loads at start; it also serves as the main-frame request URL and the
   * dialog origin in the tests below.
   */
  static final String PAGE = "https://appassets.androidplatform.net/assets/www/index.html";
  private ActivityController<? extends Activity> app;
  private MainActivity activity;
  private ViewGroup root;
  private WebView web;

  @Before public void launch() throws Exception {
    app = Start.launch();
    activity = (MainActivity) app.get();
    root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    web = (WebView) root.getChildAt(0);
  }

  /**
   * Wraps the WebView's stand-in provider to keep the arguments of each call to it, which
   * ShadowWebView does not record (visual-state callbacks, posted web messages).
   */
  static Map<String, Object[]> record(WebView web) {
    // The private mProvider field is swapped for a proxy that stores each call's arguments under
    // the method name and then forwards the call, so the WebView behaves as before. Overloads
    // share one entry.
    Object provider = ReflectionHelpers.getField(web, "mProvider");
    Map<String, Object[]> calls = new HashMap<>();
    ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(
        WebViewProvider.class.getClassLoader(), new Class<?>[]{WebViewProvider.class},
        (proxy, method, args) -> {
          calls.put(method.getName(), args);
          return method.invoke(provider, args);
        }));
    return calls;
  }

  private WebViewClient client() { return shadowOf(web).getWebViewClient(); }
  private WebChromeClient chrome() { return shadowOf(web).getWebChromeClient(); }
  private MainActivity.NativeBridge bridge() {
    return (MainActivity.NativeBridge) shadowOf(web).getJavascriptInterface("TinyNative");
  }
  /**
   * Two children means the startup screen still sits above the WebView.
   */
  private boolean startupShown() { return root.getChildCount() == 2; }

  private WebResourceResponse serve(String url) {
    return client().shouldInterceptRequest(web, Start.request(url, true));
  }

  @Test public void startShowsStartupScreenThenLoadsLocalPage() {
    assertTrue(RuntimeEnvironment.getApplication() instanceof CompactGame);
    ViewGroup startup = (ViewGroup) root.getChildAt(1);
    assertEquals("Tiny Companions", ((TextView) startup.getChildAt(1)).getText().toString());
    assertEquals("Открываем игру…", ((TextView) startup.getChildAt(2)).getText().toString());
    assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
  }

  @Test public void servesBundledPage() throws Exception {
    WebResourceResponse page = serve(PAGE);
    assertEquals("text/html", page.getMimeType());
    assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8)
        .contains("<title>Tiny Companions</title>"));
  }

  @Test public void refusesOtherHostsAndPaths() {
    // A foreign host, or plain http on the asset host, gets 403.
    assertEquals(403, serve("https://example.com/assets/www/index.html").getStatusCode());
    assertEquals(403, serve("http://appassets.androidplatform.net/assets/www/index.html")
        .getStatusCode());
    // A missing file, a path outside www, a ".." segment and a backslash each get 404; each path
    // is the assertion message, so a failure names its case.
    for (String path : new String[]{"www/missing.js", "other/index.html", "www/../www/index.html",
        "www/a\\index.html"}) {
      assertEquals(path, 404, serve("https://appassets.androidplatform.net/assets/" + path)
          .getStatusCode());
    }
  }

  @Test public void directoryGivesIndexAndTypesFollowExtension() {
    // A URL ending in "/" is served as the directory's index page.
    assertEquals("text/html", serve("https://appassets.androidplatform.net/assets/www/")
        .getMimeType());
    for (String[] type : new String[][]{{"a.json", "application/json"},
        {"README", "application/octet-stream"}}) {
      // mime is private and is called reflectively: ".json" maps to application/json, and a name
      // without an extension falls back to application/octet-stream.
      assertEquals(type[1], ReflectionHelpers.callInstanceMethod(activity, "mime",
          ReflectionHelpers.ClassParameter.from(String.class, type[0])));
    }
  }

  @Test public void navigationStaysLocal() {
    // false lets the WebView load the local page itself; true blocks navigation to another site.
    assertFalse(client().shouldOverrideUrlLoading(web, Start.request(PAGE, true)));
    assertTrue(client().shouldOverrideUrlLoading(web, Start.request("https://example.com/", true)));
  }

  @Test public void startupGoesOnFirstDrawnPage() {
    Map<String, Object[]> calls = record(web);
    // Commit alone keeps the startup screen up until the activity's visual-state callback fires.
    client().onPageCommitVisible(web, PAGE);
    assertTrue(startupShown());
    // Index 0 holds the request id and index 1 the callback; completing it with that id removes
    // the startup screen.
    Object[] visual = calls.get("insertVisualStateCallback");
    ((WebView.VisualStateCallback) visual[1]).onComplete((Long) visual[0]);
    assertFalse(startupShown());
  }

  @Test public void startupGoesOnMainFrameErrorOnly() {
    // An error on a subresource leaves the startup screen; an error on the main frame removes it.
    client().onReceivedError(web, Start.request(PAGE + "x.js", false), null);
    assertTrue(startupShown());
    client().onReceivedError(web, Start.request(PAGE, true), null);
    assertFalse(startupShown());
  }

  @Test public void gameReadyRemovesStartupAndReportsFullyDrawn() {
    // gameReady removes the startup screen and reports the activity fully drawn.
    bridge().gameReady();
    assertFalse(startupShown());
    assertTrue(shadowOf(activity).getReportFullyDrawn());
  }

  @Test public void hasTestCreditFollowsBuildConfig() {
    assertEquals(BuildConfig.SHOP_TEST_CREDIT, bridge().hasTestCredit());
  }

  /** Presses a dialog button; the dialog hands the click on through the main looper. */
  static void click(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    // The dialog posts its click through the main looper, so the looper is drained to deliver it.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Shows the page's dialog through the chrome client and presses one of its buttons. */
  private JsResult answer(boolean confirm, int button) {
    boolean[] done = {false};
    // done records whether the result's receiver was called; the assertion below ties that call to
    // the result not being cancelled.
    JsResult result = new JsResult(completed -> done[0] = true);
    if (confirm) chrome().onJsConfirm(web, PAGE, "Загрузить?", result);
    else chrome().onJsAlert(web, PAGE, "Прогресс загружен.", result);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(confirm ? "Загрузить?" : "Прогресс загружен.",
        shadowOf(dialog).getMessage().toString());
    click(dialog, button);
    assertEquals(!shadowOf(result).wasCancelled(), done[0]);
    return result;
  }

  @Test public void alertAndConfirmBecomeNativeDialogs() {
    // Alert OK and confirm OK both confirm the result; confirm Cancel cancels it.
    assertTrue(answer(false, DialogInterface.BUTTON_POSITIVE).getResult());
    assertTrue(answer(true, DialogInterface.BUTTON_POSITIVE).getResult());
    assertTrue(shadowOf(answer(true, DialogInterface.BUTTON_NEGATIVE)).wasCancelled());
  }

  /** Opens the page's file chooser and returns what the chooser's callback receives. */
  private Uri[][] choose() {
    // Starts at Uri.EMPTY so a callback given null can be told apart from no callback at all.
    Uri[][] chosen = {{Uri.EMPTY}};
    ValueCallback<Uri[]> callback = value -> chosen[0] = value;
    chrome().onShowFileChooser(web, callback, null);
    return chosen;
  }

  @Test public void importPicksJsonDocument() {
    Uri[][] chosen = choose();
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    // The request code is 10, and the picker opens a document filtered to application/json;
    // RESULT_OK with data delivers a one-element array.
    assertEquals(10, picker.requestCode);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
    assertEquals("application/json", picker.intent.getType());
    Uri save = Uri.parse("content://documents/save.json");
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(save));
    assertArrayEquals(new Uri[]{save}, chosen[0]);
  }

  @Test public void importAnswersNullOnSecondChooserCancelMissingPickerAndEnd() {
    // Opening a second chooser while the first waits answers the first with null.
    Uri[][] first = choose();
    Uri[][] second = choose();
    assertNull(first[0]);
    // Cancelling the picker answers the second chooser with null.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
        Activity.RESULT_CANCELED, null);
    assertNull(second[0]);
    // checkActivities(true) makes starting an unresolvable intent fail, and the chooser then
    // answers null at once.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertNull(choose()[0]);
    shadowOf(activity.getApplication()).checkActivities(false);
    Uri[][] open = choose();
    // A chooser still waiting when the activity is destroyed is answered with null.
    app.pause().stop().destroy();
    assertNull(open[0]);
  }

  private ShadowActivity.IntentForResult export(String json) {
    bridge().exportSave(json);
    return shadowOf(activity).getNextStartedActivityForResult();
  }

  @Test public void exportWritesChosenDocument() {
    ShadowActivity.IntentForResult picker = export("{\"companion\":\"Ёжик\"}");
    // The request code is 11, with create-document and a suggested file name.
    assertEquals(11, picker.requestCode);
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
    assertEquals("tiny-companions-progress.json", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
    Uri file = Uri.parse("content://documents/progress.json");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    // Writes to this URI land in the buffer, so the assertion sees the UTF-8 bytes of the exported
    // JSON.
    shadowOf(activity.getContentResolver()).registerOutputStream(file, written);
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
    assertEquals("{\"companion\":\"Ёжик\"}", written.toString(StandardCharsets.UTF_8));
    assertEquals("Прогресс сохранён", ShadowToast.getTextOfLatestToast());
  }

  @Test public void exportDropsNullOversizeAndSecondWhileOneWaits() {
    // A null save and one one character over 10×1024×1024 characters both start no picker.
    assertNull(export(null));
    assertNull(export("x".repeat(10 * 1024 * 1024 + 1)));
    ShadowActivity.IntentForResult waiting = export("{}");
    // A second export while one waits is dropped; once the first is cancelled, a new export starts
    // the picker again with code 11.
    assertNull(export("{\"companion\":\"Ёжик\"}"));
    shadowOf(activity).receiveResult(waiting.intent, Activity.RESULT_CANCELED, null);
    assertEquals(11, export("{}").requestCode);
  }

  @Test public void exportReportsFailedWriteAndMissingPicker() {
    ShadowActivity.IntentForResult picker = export("{}");
    // This URI has no registered stream, so the write fails and the failure toast appears.
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
        new Intent().setData(Uri.parse("content://documents/unwritable.json")));
    assertEquals("Не удалось сохранить файл", ShadowToast.getTextOfLatestToast());
    // With no app able to create the document, nothing starts and a toast says so.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertNull(export("{}"));
    assertEquals("Не найдено приложение для сохранения файла", ShadowToast.getTextOfLatestToast());
  }

  @Test public void backAsksToCloseWhenPageHasNoClosableDialog() {
    activity.onBackPressed();
    // Back first runs page script that tries the page's cancel control; "false" means the page
    // closed nothing, so the native close dialog shows, and OK finishes the activity.
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("choice-cancel"));
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Закрыть игру? Прогресс сохранён автоматически.",
        shadowOf(dialog).getMessage().toString());
    click(dialog, DialogInterface.BUTTON_POSITIVE);
    assertTrue(activity.isFinishing());
  }

  @Test public void backLeavesGameOpenWhenPageClosedItsDialog() {
    activity.onBackPressed();
    // "true" means the page closed its own dialog, so no native dialog appears and the game stays
    // open.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertFalse(activity.isFinishing());
  }

  @Test public void pauseAndResumeReachThePage() {
    // Pause pauses the WebView and fires tiny-native-pause with detail true; resume fires it with
    // detail false.
    app.pause();
    assertTrue(shadowOf(web).wasOnPauseCalled());
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("'tiny-native-pause',{detail:true}"));
    app.resume();
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("'tiny-native-pause',{detail:false}"));
  }
}
