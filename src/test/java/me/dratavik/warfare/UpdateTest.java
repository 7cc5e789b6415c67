/*
 * Exercises the page-update flow by calling MainActivity's Bridge directly, as the page's buttons
 * would, against an UpdateServer serving a temporary site folder. Each test writes
 * launcher/latest.json and any zips it needs, then presses check, download and install in turn.
 * Update work posts its snapshots to the main looper, which Robolectric runs only when told, so
 * until() steps the looper one task at a time and records each snapshot pushed through
 * evaluateJavascript. Once installed, the page's URL moves from the bundled asset to a
 * web-<version> folder.
 */
package me.dratavik.warfare;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import updates.UpdateServer;

/**
 * The page updates through MainActivity's warfare bridge, the test playing the page's part, against
 * the update server stand-in serving what each test publishes.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  /**
   * MainActivity wraps each snapshot in this call, so the JSON lies between this prefix and the
   * final ")".
   */
  private static final String PUSH = "window.onUpdateState(";
  /**
   * Base of the zip URLs written into manifests; each zip's name is appended to it.
   */
  private static final String SITE = "https://launcher-updates.example/";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private Path site;
  private UpdateServer server;
  private ActivityController<MainActivity> app;
  private WebView web;
  /**
   * The object registered as window.warfare, called here straight from the test thread.
   */
  private MainActivity.Bridge page;
  /** Every snapshot pushed to the page, in order. */
  private final List<JSONObject> pushed = new ArrayList<>();
  /**
   * The last script already recorded, compared by identity in until().
   */
  private String lastScript;

  @Before
  public void start() throws Exception {
    site = folder.newFolder("site").toPath();
    // The manifest lives under launcher/ in the site.
    Files.createDirectories(site.resolve("launcher"));
    server = new UpdateServer(site);
    launch();
  }

  @After
  public void stop() {
    // The activity goes first, since its destroy also stops the lobby server.
    app.pause().stop().destroy();
    server.close();
  }

  private void launch() {
    app = Robolectric.buildActivity(MainActivity.class).setup();
    // The WebView is the content view's only child.
    web = (WebView) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
    page = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("warfare");
    // Cleared so a relaunched activity's first push is not mistaken for an old one.
    lastScript = null;
  }

  private String loaded() {
    return shadowOf(web).getLastLoadedUrl();
  }

  /** Runs the main looper's tasks one at a time, keeping each push, until done holds. */
  private void until(BooleanSupplier done) throws Exception {
    // Pushes only run when this paused main looper is stepped.
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    long end = System.currentTimeMillis() + 10_000;
    while (!done.getAsBoolean()) {
      // The failure message lists every snapshot seen so far.
      assertTrue("timed out; pushed " + pushed, System.currentTimeMillis() < end);
      while (!main.isIdle()) {
        // The shadow keeps only the newest evaluated script, so it is checked after every single
        // task rather than once the looper is idle.
        main.runOneTask();
        String script = shadowOf(web).getLastEvaluatedJavascript();
        // Each push is a new string, so identity tells a new one from the last one seen.
        if (script != null && script != lastScript) {
          lastScript = script;
          assertTrue(script, script.startsWith(PUSH));
          // Strips the prefix and the closing ")" to leave the snapshot object.
          pushed.add(new JSONObject(script.substring(PUSH.length(), script.length() - 1)));
        }
      }
      // Gives the update's background work time to post more tasks.
      Thread.sleep(10);
    }
  }

  /** Does what a button does, then waits for a snapshot in that phase to be pushed. */
  private JSONObject after(Runnable button, String phase) throws Exception {
    // Only pushes after this press count, so an older snapshot in the same phase does not end the
    // wait.
    int from = pushed.size();
    button.run();
    until(() -> pushed.subList(from, pushed.size()).stream()
        .anyMatch(s -> phase.equals(s.optString("phase"))));
    JSONObject last = pushed.get(pushed.size() - 1);
    // The state the page can pull must equal the latest snapshot pushed.
    assertEquals(last.toString(), page.updateState());
    return last;
  }

  /** Check, download and install as the page's buttons do; returns the folder now served. */
  private File update(String version) throws Exception {
    // The phases run available, then ready after the download, then idle after the install.
    assertEquals(version, after(page::checkUpdate, "available").getString("version"));
    after(page::downloadUpdate, "ready");
    after(page::installUpdate, "idle");
    // Installing makes MainActivity reload the page, now from the installed folder named after the
    // version.
    until(() -> loaded().endsWith("/web-" + version + "/index.html"));
    return new File(URI.create(loaded())).getParentFile();
  }

  /** Writes a zip of name and content pairs into the site; returns its size. */
  private long zip(String name, String... entries) throws Exception {
    // entries alternate name and content, so their count must be even.
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(site.resolve(name)))) {
      for (int i = 0; i < entries.length; i += 2) {
        out.putNextEntry(new ZipEntry(entries[i]));
        out.write(entries[i + 1].getBytes(UTF_8));
      }
    }
    // The real size, so a manifest using it lets the download's size check pass.
    return Files.size(site.resolve(name));
  }

  private void manifest(String web) throws Exception {
    // The top-level version stays 1.0.0; tests vary only the web block.
    Files.writeString(site.resolve("launcher/latest.json"),
        "{\"version\":\"1.0.0\",\"web\":" + web + "}");
  }

  private void publish(String version, String zipName, long size) throws Exception {
    // For example, publish("2.0.0", "web-2.0.0.zip", 10) writes web
    // {"version":"2.0.0","url":SITE+"web-2.0.0.zip","size":10}.
    manifest("{\"version\":\"" + version + "\",\"url\":\"" + SITE + zipName + "\",\"size\":" + size + "}");
  }

  @Test
  public void checkReportsNoneAvailableOrError() throws Exception {
    // Nothing is installed yet, so the bundled page is shown.
    assertEquals("file:///android_asset/index.html", loaded());
    publish("1.0.0", "web-1.0.0.zip", 10);
    // A web version of 1.0.0 is reported as none, while 2.0.0 is offered.
    assertEquals("1.0.0", after(page::checkUpdate, "none").getString("version"));
    // The size is never checked here, as nothing is downloaded.
    publish("2.0.0", "web-2.0.0.zip", 10);
    JSONObject available = after(page::checkUpdate, "available");
    assertEquals("2.0.0", available.getString("version"));
    assertEquals("web", available.getString("mode"));
    // A plain http page URL is refused at check time.
    manifest("{\"version\":\"2.0.0\",\"url\":\"http://launcher-updates.example/web.zip\"}");
    assertEquals("The update manifest's page URL is not HTTPS.",
        after(page::checkUpdate, "error").getString("error"));
    // With no manifest the server answers 404, which appears in the error.
    Files.delete(site.resolve("launcher/latest.json"));
    assertTrue(after(page::checkUpdate, "error").getString("error").startsWith("HTTP 404"));
  }

  @Test
  public void downloadAndInstallServeTheNewPageFromNowOn() throws Exception {
    publish("2.0.0", "web-2.0.0.zip", zip("web-2.0.0.zip", "index.html", "<p>2.0.0</p>"));
    File root = update("2.0.0");
    // At least one progress push falls strictly between 0 and 100 percent, and ready reports 100.
    assertTrue(pushed.stream().anyMatch(s -> "downloading".equals(s.optString("phase"))
        && s.optInt("percent") > 0 && s.optInt("percent") < 100));
    assertTrue(pushed.stream().anyMatch(s -> "ready".equals(s.optString("phase"))
        && s.optInt("percent") == 100));
    assertEquals("<p>2.0.0</p>", Files.readString(new File(root, "index.html").toPath()));
    app.pause().stop().destroy();
    launch();
    // The paths are compared because Uri.fromFile and File.toURI spell file URLs differently; a
    // fresh activity opens the installed page.
    assertEquals(new File(root, "index.html").toURI().getPath(), URI.create(loaded()).getPath());
  }

  @Test
  public void deltaUpdateCarriesTheInstalledStaticsOver() throws Exception {
    // logo.png exists only in this full 2.0.0 install, to prove the delta carries it over.
    publish("2.0.0", "web-2.0.0.zip",
        zip("web-2.0.0.zip", "index.html", "<p>2.0.0</p>", "art/logo.png", "LOGO"));
    File base = update("2.0.0");
    // The full zip is missing: only the delta can bring 2.0.1.
    manifest("{\"version\":\"2.0.1\",\"url\":\"" + SITE + "web-2.0.1.zip\",\"size\":1,\"delta\":{"
        + "\"url\":\"" + SITE + "delta.zip\",\"size\":" + zip("delta.zip", "index.html", "<p>2.0.1</p>")
        + ",\"baseVersion\":\"2.0.0\",\"static\":[{\"path\":\"art/logo.png\",\"size\":4}]}}");
    // The delta brings only index.html; the logo is copied from the 2.0.0 base, and that base
    // folder is deleted afterwards.
    File root = update("2.0.1");
    assertEquals("<p>2.0.1</p>", Files.readString(new File(root, "index.html").toPath()));
    assertEquals("LOGO", Files.readString(new File(root, "art/logo.png").toPath()));
    assertFalse(base.exists());
  }

  @Test
  public void incompleteDownloadOrEscapingEntryEndsInError() throws Exception {
    // The manifest claims 5 bytes more than the zip holds, so the download fails as incomplete.
    publish("2.0.0", "web-2.0.0.zip", zip("web-2.0.0.zip", "index.html", "<p>2.0.0</p>") + 5);
    after(page::checkUpdate, "available");
    assertTrue(after(page::downloadUpdate, "error").getString("error")
        .startsWith("The download is incomplete"));

    // The ../ entry would land outside the install folder; install fails and writes nothing there.
    publish("2.0.0", "evil.zip", zip("evil.zip", "index.html", "<p/>", "../evil.html", "<p/>"));
    after(page::checkUpdate, "available");
    after(page::downloadUpdate, "ready");
    assertTrue(after(page::installUpdate, "error").getString("error").contains("unsafe path"));
    assertFalse(new File(app.get().getFilesDir(), "web/evil.html").exists());
    // A failed install leaves the bundled page in place.
    assertEquals("file:///android_asset/index.html", loaded());
  }

  @Test
  public void theFinalReleaseIsOfferedOverItsInstalledPreRelease() throws Exception {
    publish("2.0.0-beta.1", "beta.zip", zip("beta.zip", "index.html", "<p>beta</p>"));
    update("2.0.0-beta.1");
    // Only check runs, so the 10-byte size is never tested.
    publish("2.0.0", "web-2.0.0.zip", 10);
    // 2.0.0 counts as newer than the installed 2.0.0-beta.1.
    assertEquals("2.0.0", after(page::checkUpdate, "available").getString("version"));
  }

  @Test
  public void aPageInstalledForAnOlderBundleGivesWayToTheBundledPage() throws Exception {
    // Plants an installed 0.9.0 page and its current record by hand, as an install would leave
    // them.
    File dir = new File(app.get().getFilesDir(), "web/web-0.9.0");
    assertTrue(dir.mkdirs());
    Files.writeString(new File(dir, "index.html").toPath(), "<p>0.9.0</p>");
    Files.writeString(new File(dir.getParentFile(), "web-current.json").toPath(),
        new JSONObject().put("version", "0.9.0").put("folder", dir.getAbsolutePath()).toString());
    app.pause().stop().destroy();
    launch();
    // After relaunch the bundled page is shown and the 0.9.0 folder has been removed.
    assertEquals("file:///android_asset/index.html", loaded());
    assertFalse(dir.exists());
  }
}
