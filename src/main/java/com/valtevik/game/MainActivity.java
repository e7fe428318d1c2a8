/*
 * Hosts the game as a local web page in a single WebView. onCreate shows a native startup screen,
 * then on a later frame builds the WebView, which serves only files under the bundled www assets
 * through a virtual https host and exposes a JavaScript bridge. The startup screen is removed when
 * the page first renders, reports ready or fails to load. Page alerts, confirms and the file
 * chooser become native dialogs and pickers, and exported saves are written through a
 * create-document picker; request codes 10 and 11 link those pickers to onActivityResult. Pause,
 * resume and Back are forwarded to the page.
 */
package com.valtevik.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public final class MainActivity extends Activity {
  /**
   * Virtual host for every page request; shouldInterceptRequest answers all of them itself, so
   * nothing is fetched from the network.
   */
  private static final String HOST = "appassets.androidplatform.net";
  private WebView web;
  private View startup;
  /**
   * Page file-chooser callback waiting for the picker result; at most one is held, and each is
   * answered, with null on cancel or teardown, so the page's chooser never stays blocked.
   */
  private ValueCallback<Uri[]> fileCallback;
  /**
   * Save JSON waiting for the user to pick a destination; while it is non-null, further exports
   * are ignored until the picker returns.
   */
  private String pendingExport;

  @SuppressWarnings("deprecation")
  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    getWindow().setStatusBarColor(Color.rgb(255, 247, 232));
    getWindow().setNavigationBarColor(Color.rgb(255, 247, 232));
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.rgb(255, 247, 232));
    setContentView(root);
    showStartup(root);
    // Dark system bar icons over the light background.
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    // Pads the root by the system bar and cutout insets, so neither the startup screen nor the
    // WebView is drawn under the bars.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets safe = insets.getInsets(WindowInsets.Type.systemBars()
            | WindowInsets.Type.displayCutout());
        view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
      } else {
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
            insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      }
      return insets;
    });
    root.requestApplyInsets();
    // Create the WebView only after the startup screen has had a frame.
    root.postOnAnimation(() -> root.post(() -> {
      if (!isFinishing() && !isDestroyed()) openGame(root);
    }));
  }

  /**
   * Converts dp to pixels with rounding, e.g. 68 dp at density 2.75 gives 187 px.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private void showStartup(FrameLayout root) {
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setGravity(Gravity.CENTER);
    box.setBackgroundColor(Color.rgb(251, 243, 227));
    ImageView icon = new ImageView(this);
    icon.setImageResource(R.drawable.ic_launcher);
    box.addView(icon, new LinearLayout.LayoutParams(dp(68), dp(68)));
    TextView title = new TextView(this);
    title.setText("Tiny Companions");
    title.setTextSize(24);
    title.setGravity(Gravity.CENTER);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setTextColor(Color.rgb(72, 61, 52));
    title.setPadding(0, dp(10), 0, dp(5));
    box.addView(title);
    TextView subtitle = new TextView(this);
    subtitle.setText("Открываем игру…");
    subtitle.setTextSize(15);
    subtitle.setGravity(Gravity.CENTER);
    subtitle.setTextColor(Color.rgb(100, 88, 74));
    box.addView(subtitle);
    ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setIndeterminate(true);
    progress.setIndeterminateTintList(ColorStateList.valueOf(Color.rgb(102, 140, 105)));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(180), dp(8));
    lp.topMargin = dp(12);
    box.addView(progress, lp);
    startup = box;
    root.addView(box, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
  }

  /**
   * Several signals can call this, and only the first one removes the view; later calls return
   * early.
   */
  private void dismissStartup() {
    if (startup == null) return;
    ((ViewGroup) startup.getParent()).removeView(startup);
    startup = null;
  }

  @SuppressWarnings("deprecation")
  private void openGame(FrameLayout root) {
    web = new WebView(this);
    web.setBackgroundColor(Color.rgb(251, 243, 227));
    // Index 0 puts the WebView under the startup box, which stays on top until it is removed.
    root.addView(web, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // File access is off, so the page reaches bundled files only through the intercepted https
    // URLs below.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(true);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // Visible to page scripts as TinyNative and removed again in onDestroy.
    web.addJavascriptInterface(new NativeBridge(), "TinyNative");
    // The WebView sits below the startup screen; the startup screen is removed
    // once the first committed page has been rendered, or on a main-frame error.
    web.setWebViewClient(new WebViewClient() {
      @Override public void onPageCommitVisible(WebView view, String url) {
        // Waits until the committed page has actually been drawn before removing the startup
        // screen.
        view.postVisualStateCallback(1, new WebView.VisualStateCallback() {
          @Override public void onComplete(long request) { dismissStartup(); }
        });
      }

      @Override public void onReceivedError(WebView view, WebResourceRequest request,
          WebResourceError error) {
        // Only a main-frame failure removes the startup screen, so the error becomes visible;
        // failing subresources leave it in place.
        if (request.isForMainFrame()) dismissStartup();
      }

      // Returning true cancels the navigation, so the WebView never leaves the local host and
      // links to other sites do nothing.
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return !isLocal(request.getUrl());
      }

      @Override public WebResourceResponse shouldInterceptRequest(WebView view,
          WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (!isLocal(uri)) return error(403, "Forbidden");
        String path = uri.getPath();
        if (path == null || !path.startsWith("/assets/www/") || path.contains("..")
            || path.contains("\\")) return error(404, "Not Found");
        String relative = path.substring("/assets/".length());
        if (relative.endsWith("/")) relative += "index.html";
        try {
          // Only subpaths of the bundled www directory are servable.
          return new WebResourceResponse(mime(relative), "UTF-8", getAssets().open(relative));
        } catch (IOException missing) {
          return error(404, "Not Found");
        }
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      // Returning true means this dialog completes the JsResult itself; the cancel listener also
      // completes it when the dialog is dismissed without a button.
      @Override public boolean onJsAlert(WebView view, String url, String message,
          JsResult result) {
        new AlertDialog.Builder(MainActivity.this).setMessage(message)
            .setPositiveButton("Понятно", (dialog, choice) -> result.confirm())
            .setOnCancelListener(dialog -> result.cancel()).show();
        return true;
      }

      // The page's confirm returns true only when the continue button is pressed; the cancel
      // button and dismissal both report false.
      @Override public boolean onJsConfirm(WebView view, String url, String message,
          JsResult result) {
        new AlertDialog.Builder(MainActivity.this).setMessage(message)
            .setPositiveButton("Продолжить", (dialog, choice) -> result.confirm())
            .setNegativeButton("Отмена", (dialog, choice) -> result.cancel())
            .setOnCancelListener(dialog -> result.cancel()).show();
        return true;
      }

      // A new chooser first answers any previous one with null, then opens a JSON document picker
      // under request code 10.
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
          FileChooserParams params) {
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = callback;
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("application/json")
            .addCategory(Intent.CATEGORY_OPENABLE);
        try { startActivityForResult(picker, 10); }
        catch (ActivityNotFoundException missing) {
          fileCallback.onReceiveValue(null); fileCallback = null;
        }
        return true;
      }
    });
    web.loadUrl("https://" + HOST + "/assets/www/index.html");
  }

  /**
   * Scheme and host must both match, so plain http to the same host is not local.
   */
  private boolean isLocal(Uri uri) {
    return "https".equals(uri.getScheme()) && HOST.equals(uri.getHost());
  }

  /**
   * Error response with an empty body and no headers.
   */
  private WebResourceResponse error(int code, String message) {
    return new WebResourceResponse("text/plain", "UTF-8", code, message,
        Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
  }

  /**
   * Chooses the type from the text after the last dot; a name without a dot yields the whole name,
   * which falls through to octet-stream.
   */
  private String mime(String path) {
    String extension = path.substring(path.lastIndexOf('.') + 1);
    switch (extension) {
      case "html": return "text/html"; case "css": return "text/css";
      case "js": return "text/javascript"; case "json": return "application/json";
      case "webmanifest": return "application/manifest+json";
      case "svg": return "image/svg+xml"; case "png": return "image/png"; case "webp": return "image/webp";
      case "mp3": return "audio/mpeg"; case "woff2": return "font/woff2"; default: return "application/octet-stream";
    }
  }

  /**
   * Upper bound for the export string, measured in UTF-16 chars as returned by String.length.
   */
  private static final int MAX_SAVE = 10 * 1024 * 1024;

  /**
   * Bridge methods are called on a WebView background thread, so work that touches views or
   * activity state is handed to runOnUiThread.
   */
  public final class NativeBridge {
    @JavascriptInterface public void gameReady() {
      runOnUiThread(() -> {
        dismissStartup();
        reportFullyDrawn();
      });
    }

    @JavascriptInterface public boolean hasTestCredit() {
      return BuildConfig.SHOP_TEST_CREDIT;
    }

    /**
     * Null or oversized saves are dropped silently; the size check runs on the bridge thread,
     * while pendingExport is read and written only on the UI thread.
     */
    @JavascriptInterface public void exportSave(String json) {
      if (json == null || json.length() > MAX_SAVE) return;
      runOnUiThread(() -> {
        if (pendingExport != null) return;
        pendingExport = json;
        Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_TITLE, "tiny-companions-progress.json");
        try { startActivityForResult(save, 11); }
        catch (ActivityNotFoundException missing) {
          pendingExport = null;
          Toast.makeText(MainActivity.this, "Не найдено приложение для сохранения файла",
              Toast.LENGTH_LONG).show();
        }
      });
    }
  }

  /**
   * The URI is taken only for RESULT_OK with data; otherwise it is null, which answers the chooser
   * as cancelled and discards a pending export.
   */
  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    Uri selected = result == RESULT_OK && data != null ? data.getData() : null;
    if (request == 10 && fileCallback != null) {
      fileCallback.onReceiveValue(selected == null ? null : new Uri[]{selected});
      fileCallback = null;
    }
    if (request == 11) {
      // The pending save is cleared whatever the outcome, so a cancelled picker lets the next
      // export start.
      String payload = pendingExport; pendingExport = null;
      if (selected != null && payload != null) {
        try (OutputStream output = getContentResolver().openOutputStream(selected)) {
          // openOutputStream can return null, which is treated like a write failure.
          if (output == null) throw new IOException();
          output.write(payload.getBytes(StandardCharsets.UTF_8));
          Toast.makeText(this, "Прогресс сохранён", Toast.LENGTH_SHORT).show();
        } catch (IOException failure) {
          Toast.makeText(this, "Не удалось сохранить файл", Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  @Override public void onBackPressed() {
    // Let the page close its topmost open dialog first; otherwise ask before
    // closing the game.
    if (web == null) { finish(); return; }
    // The script returns true only if it closed the last open dialog element; the companion dialog
    // counts as not closable while its cancel button is hidden, so Back then falls through to the
    // exit prompt.
    web.evaluateJavascript("(()=>{const d=[...document.querySelectorAll('dialog[open]')].pop();if(!d)return false;if(d.id==='companion-dialog'&&document.getElementById('choice-cancel').hidden)return false;d.close();return true})()",
        value -> {
      if ("true".equals(value)) return;
      new AlertDialog.Builder(this).setMessage("Закрыть игру? Прогресс сохранён автоматически.")
          .setPositiveButton("Закрыть", (dialog, choice) -> finish())
          .setNegativeButton("Остаться", null).show();
    });
  }

  /**
   * Dispatches tiny-native-pause to the page with detail true on pause and false on resume.
   */
  private void lifecycle(boolean paused) {
    web.evaluateJavascript("window.dispatchEvent(new CustomEvent('tiny-native-pause',{detail:"
        + paused + "}))", null);
  }

  /**
   * The event is sent before the WebView is paused, and on resume it is sent after the WebView is
   * resumed, so the page can still run its handler.
   */
  @Override protected void onPause() { if (web != null) { lifecycle(true); web.onPause(); } super.onPause(); }
  @Override protected void onResume() { super.onResume(); if (web != null) { web.onResume(); lifecycle(false); } }
  @SuppressWarnings("deprecation")
  @Override protected void onDestroy() {
    // Answers an outstanding chooser so the page is not left waiting, and removes the bridge
    // before the WebView is destroyed.
    if (fileCallback != null) fileCallback.onReceiveValue(null);
    if (web != null) { web.removeJavascriptInterface("TinyNative"); web.destroy(); }
    super.onDestroy();
  }
}
