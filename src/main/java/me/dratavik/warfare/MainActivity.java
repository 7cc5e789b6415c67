/*
 * The app's start: shows the page in a WebView, keeps it current through WebUpdate, and runs the
 * lobby server while the activity lives.
 */
package me.dratavik.warfare;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {

  private static final String TAG = "MainActivity";
  private static final String BUNDLED_PAGE = "file:///android_asset/index.html";

  private WebView web;
  private WebUpdate update;
  private RelayServer relay;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    web = new WebView(this);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setAllowFileAccess(true);
    setContentView(web);
    update = new WebUpdate(this, new WebUpdate.Listener() {
      @Override
      public void onState(JSONObject snapshot) {
        runOnUiThread(() -> web.evaluateJavascript("window.onUpdateState(" + snapshot + ")", null));
      }

      @Override
      public void onApplied() {
        runOnUiThread(() -> web.loadUrl(pageUrl()));
      }
    });
    web.addJavascriptInterface(new Bridge(), "warfare");
    web.loadUrl(pageUrl());
    relay = new RelayServer(MainActivity::describeHost);
    relay.start();
  }

  /** The installed page when there is one, else the bundled page. */
  private String pageUrl() {
    File root = update.webRoot();
    return root != null ? Uri.fromFile(new File(root, "index.html")).toString() : BUNDLED_PAGE;
  }

  /** The page's way to the update state and actions, as {@code window.warfare}. */
  final class Bridge {
    @JavascriptInterface
    public String updateState() {
      return update.stateJson();
    }

    @JavascriptInterface
    public void checkUpdate() {
      update.check();
    }

    @JavascriptInterface
    public void downloadUpdate() {
      update.download();
    }

    @JavascriptInterface
    public void installUpdate() {
      update.install();
    }
  }

  /** The hello host block: this device's model name. */
  private static JSONObject describeHost() {
    JSONObject host = new JSONObject();
    try {
      host.put("name", Build.MODEL);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    return host;
  }

  @Override
  protected void onDestroy() {
    try {
      relay.shutdown();
    } catch (InterruptedException e) {
      Log.w(TAG, "interrupted while stopping the lobby", e);
      Thread.currentThread().interrupt();
    }
    web.destroy();
    super.onDestroy();
  }
}
