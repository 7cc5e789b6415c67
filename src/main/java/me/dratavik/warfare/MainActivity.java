/*
 * The app's start: shows the page in a WebView and runs the lobby server while the activity lives.
 */
package me.dratavik.warfare;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {

  private static final String TAG = "MainActivity";

  private WebView web;
  private RelayServer relay;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    web = new WebView(this);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setAllowFileAccess(true);
    setContentView(web);
    web.loadUrl("file:///android_asset/index.html");
    relay = new RelayServer(MainActivity::describeHost);
    relay.start();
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
