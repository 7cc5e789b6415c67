package me.dratavik.warfare;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on this machine: Robolectric hosts MainActivity until the process is stopped.
 * Run it with {@code mvn -B test -Dtest=AppHost}; surefire's default includes leave it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

  @Test
  public void run() throws InterruptedException {
    MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
    ViewGroup content = app.findViewById(android.R.id.content);
    WebView web = (WebView) content.getChildAt(0);
    System.out.println("Page: " + shadowOf(web).getLastLoadedUrl());
    System.out.println("Lobby: ws://localhost:" + RelayServer.PORT);
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(100);
    }
  }
}
