/*
 * Starts the app as Android would, with Robolectric as the host: the package's launch intent picks
 * the activity and the manifest's CompactGame is the application. It prints what the screen
 * holds: the startup screen's texts, then the URL that the WebView loaded and the
 * title of the page that MainActivity serves for it. Run it with mvn test -Dtest=Start; the tests
 * start the app through launch() too.
 */
package com.valtevik.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void start() throws Exception {
    ActivityController<? extends Activity> app = launch();
    ViewGroup root = (ViewGroup) ((ViewGroup) app.get().findViewById(android.R.id.content))
        .getChildAt(0);
    print(root.getChildAt(1));
    WebView web = (WebView) root.getChildAt(0);
    String url = shadowOf(web).getLastLoadedUrl();
    System.out.println("WebView: " + url);
    WebResourceResponse page = shadowOf(web).getWebViewClient()
        .shouldInterceptRequest(web, request(url, true));
    Matcher title = Pattern.compile("<title>(.*?)</title>")
        .matcher(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8));
    System.out.println(title.find() ? "Страница: " + title.group(1)
        : "Ответ: " + page.getStatusCode() + " " + page.getReasonPhrase());
  }

  /**
   * Creates and shows the activity that the package's launch intent names, then runs the main
   * looper past the posted frame that builds the WebView under the startup screen.
   */
  static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
    Context context = RuntimeEnvironment.getApplication();
    Intent intent = context.getPackageManager()
        .getLaunchIntentForPackage(context.getPackageName());
    ActivityController<? extends Activity> app = Robolectric.buildActivity(
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
        .setup();
    shadowOf(Looper.getMainLooper()).idle();
    return app;
  }

  private static void print(View view) {
    if (view instanceof TextView) System.out.println(((TextView) view).getText());
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        print(((ViewGroup) view).getChildAt(index));
      }
    }
  }

  /**
   * A GET request for url, as the WebView hands it to its client.
   */
  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }
}
