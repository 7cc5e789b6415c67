package me.dratavik.warfare;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the web UI current without an app release.
 *
 * The launcher manifest advertises the page, with an optional `web.delta`
 * block describing how to update an installed page by reusing files it
 * already has on disk. Installed pages are served from disk; the bundled
 * assets are used until the first update is installed.
 *
 *   idle       - nothing in progress
 *   checking   - fetching the manifest
 *   none       - nothing newer than the current page is published
 *   available  - a newer page exists; download() fetches it
 *   downloading / ready / installing - fetching / staged / applying
 *   error      - the error field says what went wrong; retry with check()
 *
 * Snapshots carry phase, version, percent, error and mode.
 */
final class WebUpdate {
    private static final String TAG = "WarcraftOpen";
    private static final String MANIFEST_URL =
            "https://launcher-updates.example/launcher/latest.json";
    private static final long MAX_PAGE_BYTES = 1024L << 20; // unpacked page size guard, 1 GiB
    private static final String BUNDLED_VERSION = "page-version.txt";
    private static final String WEB_DIR = "web";
    // Marker naming the page folder that is currently served; absent until
    // the first successful update.
    private static final String MARKER = "web-current.json";

    interface Listener {
        // Fires whenever the snapshot changes.
        void onState(JSONObject snapshot);
        // A downloaded page was installed and is now served from disk.
        void onApplied();
    }

    private final Context context;
    private final Listener listener;
    private final File webDir;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Object lock = new Object();

    // Guarded by `lock`: the lifecycle record. Phases: idle, checking,
    // none, available, downloading, ready, installing, error.
    private String phase = "idle";
    private String stateVersion;
    private int percent;
    private String stateError;
    private String mode;

    // Guarded by `lock`: the latest check's findings plus the staged zip.
    private String webVersion;
    private String webUrl;
    private long webSize;
    private String deltaUrl;
    private long deltaSize;
    private String deltaBase;
    private JSONArray deltaStatic;
    private File zip;
    private volatile boolean usingDelta;

    // The installed page folder; null = serve the bundled assets. Swapped
    // by the worker.
    private volatile File servedRoot;
    private volatile String markerVersion;

    WebUpdate(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        webDir = new File(this.context.getFilesDir(), WEB_DIR);
        servedRoot = readServedRoot();
        // An APK update ships a fresher page inside the APK; a page
        // installed for an older APK must not shadow it now.
        if (servedRoot != null && markerVersion != null
                && isNewer(bundledVersion(), markerVersion)) {
            deleteTree(servedRoot);
            new File(webDir, MARKER).delete();
            servedRoot = null;
            markerVersion = null;
        }
    }

    // Folder to serve web files from, or null for the bundled assets.
    File webRoot() {
        return servedRoot;
    }

    // Current state snapshot as compact JSON; see the class comment for
    // the shape.
    String stateJson() {
        JSONObject snapshot;
        synchronized (lock) {
            snapshot = snapshot();
        }
        return snapshot.toString();
    }

    // Fetches the launcher manifest and reports what it advertises. Does
    // nothing while a check, download or install is under way or an
    // update is staged.
    void check() {
        final String current;
        synchronized (lock) {
            if ("checking".equals(phase) || "downloading".equals(phase)
                    || "installing".equals(phase) || "ready".equals(phase))
                return;
            phase = "checking";
            stateVersion = null;
            percent = 0;
            stateError = null;
            mode = null;
            current = currentVersion();
        }
        notifyState();
        worker.execute(() -> {
            try {
                JSONObject manifest = new JSONObject(
                        fetch(MANIFEST_URL, 1 << 20));
                String apk = manifest.optString("version", "").trim();
                JSONObject webBlock = manifest.optJSONObject("web");
                String page = webBlock == null ? ""
                        : webBlock.optString("version", "").trim();
                String url = webBlock == null ? ""
                        : webBlock.optString("url", "").trim();
                long size = webBlock == null ? 0 : webBlock.optLong("size", 0);
                JSONObject delta = webBlock == null ? null
                        : webBlock.optJSONObject("delta");
                String dUrl = delta == null ? "" : delta.optString("url", "").trim();
                long dSize = delta == null ? 0 : delta.optLong("size", 0);
                String dBase = delta == null ? ""
                        : delta.optString("baseVersion", "").trim();
                JSONArray dStatic = delta == null ? null
                        : delta.optJSONArray("static");
                if (!dUrl.startsWith("https://") || dBase.isEmpty() || dStatic == null) {
                    dUrl = "";
                    dStatic = null;
                }
                if (page.isEmpty() || url.isEmpty()) {
                    setState("none", apk.isEmpty() ? null : apk, 0, null, null);
                    return;
                }
                if (!url.startsWith("https://"))
                    throw new IOException(
                            "The update manifest's page URL is not HTTPS.");
                if (isNewer(page, current)) {
                    synchronized (lock) {
                        webVersion = page;
                        webUrl = url;
                        webSize = size;
                        deltaUrl = dUrl.isEmpty() ? null : dUrl;
                        deltaSize = dSize;
                        deltaBase = dBase;
                        deltaStatic = dStatic;
                        usingDelta = false;
                    }
                    setState("available", page, 0, null, "web");
                } else {
                    setState("none", page, 0, null, null);
                }
            } catch (Exception e) {
                Log.w(TAG, "update check failed", e);
                fail(e);
            }
        });
    }

    // Starts downloading the page the last check found, delta when it
    // applies to the installed page and full otherwise.
    void download() {
        final String url;
        final long expected;
        final String version;
        synchronized (lock) {
            if (!"available".equals(phase) || webUrl == null) return;
            boolean delta = deltaBase != null && deltaStatic != null
                    && deltaUrl != null && deltaBase.equals(currentVersion())
                    && staticsOnDisk(deltaStatic);
            url = delta ? deltaUrl : webUrl;
            expected = delta ? deltaSize : webSize;
            usingDelta = delta;
            version = webVersion;
            phase = "downloading";
            percent = 0;
            stateError = null;
        }
        notifyState();
        worker.execute(() -> {
            if (!webDir.isDirectory() && !webDir.mkdirs()) {
                fail(new IOException("Cannot create the update folder."));
                return;
            }
            File part = new File(webDir, "web-" + safe(version) + ".zip.part");
            try {
                downloadTo(url, part, expected);
                if (expected > 0 && part.length() != expected)
                    throw new IOException("The download is incomplete ("
                            + part.length() + " of " + expected + " bytes).");
                File finalZip = new File(webDir, "web-" + safe(version) + ".zip");
                if (finalZip.exists() && !finalZip.delete())
                    throw new IOException("Cannot replace the old download.");
                if (!part.renameTo(finalZip))
                    throw new IOException("Cannot store the download.");
                synchronized (lock) {
                    zip = finalZip;
                }
                setState("ready", version, 100, null, "web");
            } catch (Exception e) {
                part.delete();
                Log.w(TAG, "update download failed", e);
                fail(e);
            }
        });
    }

    // Applies a staged page: unpack into a staging folder, swap it into
    // place, record the marker, notify the listener. The previous folder is
    // deleted only after the marker commits, so a crash keeps serving the
    // old page.
    void install() {
        final File zipFile;
        final String version;
        synchronized (lock) {
            if (!"ready".equals(phase) || zip == null) return;
            zipFile = zip;
            version = webVersion;
            phase = "installing";
            stateError = null;
        }
        notifyState();
        worker.execute(() -> {
            File staging = new File(webDir, ".web-staging");
            File target = new File(webDir, "web-" + safe(version));
            try {
                deleteTree(staging);
                if (!staging.mkdirs())
                    throw new IOException("Cannot create the update folder.");
                unzip(zipFile, staging);
                if (usingDelta) {
                    File previous = servedRoot;
                    if (previous == null)
                        throw new IOException(
                                "The page this update builds on is gone.");
                    mergeStatics(staging, previous, deltaStatic);
                }
                if (!new File(staging, "index.html").isFile())
                    throw new IOException(
                            "The downloaded page has no index.html.");
                File previous = servedRoot;
                deleteTree(target);
                if (!staging.renameTo(target))
                    throw new IOException(
                            "Cannot move the new page into place.");
                writeMarker(version, target);
                servedRoot = target;
                markerVersion = version;
                if (previous != null && !previous.equals(target))
                    deleteTree(previous);
                zipFile.delete();
                cleanup(version);
                synchronized (lock) {
                    zip = null;
                    usingDelta = false;
                    phase = "idle";
                    stateVersion = null;
                    percent = 0;
                }
                notifyState();
                listener.onApplied();
            } catch (Exception e) {
                deleteTree(staging);
                Log.w(TAG, "update install failed", e);
                fail(e);
            }
        });
    }

    // The installed page folder named by the marker, or null when nothing
    // is installed or the marker is unusable. Never throws - a corrupt
    // marker must degrade to the bundled page, not brick the app.
    private File readServedRoot() {
        File marker = new File(webDir, MARKER);
        if (!marker.isFile()) return null;
        try {
            JSONObject json = new JSONObject(readText(marker));
            String version = json.optString("version", "").trim();
            String folder = json.optString("folder", "").trim();
            if (version.isEmpty() || folder.isEmpty()) return null;
            // Contain the folder to the update directory in case the marker
            // was edited on disk.
            File dir = new File(folder).getCanonicalFile();
            String root = webDir.getCanonicalPath() + File.separator;
            if (!dir.getPath().startsWith(root)) return null;
            if (!new File(dir, "index.html").isFile()) return null;
            markerVersion = version;
            return dir;
        } catch (Exception e) {
            Log.w(TAG, "ignoring the installed page marker", e);
            return null;
        }
    }

    private void writeMarker(String version, File folder) throws IOException {
        JSONObject json = new JSONObject();
        try {
            json.put("version", version);
            json.put("folder", folder.getAbsolutePath());
        } catch (Exception e) {
            throw new IOException(e);
        }
        File tmp = new File(webDir, MARKER + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        File marker = new File(webDir, MARKER);
        // The rename replaces the old marker in one step, so a crash keeps
        // one of the two.
        if (tmp.renameTo(marker)) return;
        if (marker.exists() && !marker.delete())
            throw new IOException("Cannot replace the update marker.");
        if (!tmp.renameTo(marker))
            throw new IOException("Cannot write the update marker.");
    }

    // The page version the manifest version comparison runs against.
    private String currentVersion() {
        String installed = markerVersion;
        return installed != null && servedRoot != null ? installed
                : bundledVersion();
    }

    // The page version bundled into the APK; falls back to the app version
    // when the assets carry no version file.
    private String bundledVersion() {
        try (InputStream in = context.getAssets().open(BUNDLED_VERSION)) {
            String version = new String(readAll(in), StandardCharsets.UTF_8).trim();
            if (!version.isEmpty()) return version;
        } catch (IOException ignored) {
            // No version asset: compare against the app version instead.
        }
        try {
            String version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            if (version != null && !version.isEmpty()) return version;
        } catch (PackageManager.NameNotFoundException ignored) {
            // Unreachable for our own package.
        }
        return "0.0.0";
    }

    // Drops every installed page folder except the one being served,
    // clearing leftover and partial downloads too.
    private void cleanup(String keep) {
        File[] entries = webDir.listFiles();
        if (entries == null) return;
        String keepName = "web-" + safe(keep);
        for (File entry : entries) {
            String name = entry.getName();
            if (name.equals(MARKER) || name.endsWith(".json")
                    || name.endsWith(".tmp") || name.equals(keepName))
                continue;
            if (name.startsWith("web-") || name.endsWith(".part"))
                deleteTree(entry);
        }
    }

    // Streams `url` to `target`, reporting 0..99 while running; 100 is
    // only set once the download is stored. Any HTTP 2xx is accepted.
    private void downloadTo(String url, File target, long hintSize) throws IOException {
        HttpURLConnection connection = open(url);
        try (InputStream in = new BufferedInputStream(connection.getInputStream());
             OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
            long total = connection.getContentLengthLong();
            if (total <= 0) total = hintSize;
            byte[] buffer = new byte[64 * 1024];
            long read = 0;
            int shown = -1;
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
                read += count;
                if (total > 0) {
                    int value = (int) Math.min(99, read * 100 / total);
                    if (value != shown) {
                        shown = value;
                        setProgress(value);
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    // Reads a small text response, bounded at `max` bytes.
    private static String fetch(String url, int max) throws IOException {
        HttpURLConnection connection = open(url);
        try (InputStream in = connection.getInputStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
                if (out.size() > max)
                    throw new IOException("The update manifest is too large.");
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", "WarcraftOpen/Android");
        connection.setRequestProperty("Cache-Control", "no-cache");
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }

    // True when every file the statics list promises is already on disk in
    // the served folder with its declared size, making a delta package
    // sufficient.
    private boolean staticsOnDisk(JSONArray list) {
        File root = servedRoot;
        if (root == null || list == null) return false;
        try {
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.optJSONObject(i);
                if (entry == null) return false;
                String path = entry.optString("path", "");
                long size = entry.optLong("size", -1);
                if (path.isEmpty() || size < 0) return false;
                File file = safeChild(root, path);
                if (file == null || !file.isFile() || file.length() != size)
                    return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Copies the statics list from the installed page into the staging
    // folder, so a delta package never has to carry those bytes. Verifies
    // each entry's declared size; mismatches fail loudly instead of
    // shipping a corrupt page.
    private static void mergeStatics(File target, File base, JSONArray list)
            throws IOException {
        if (list == null) return;
        byte[] buffer = new byte[64 * 1024];
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.optJSONObject(i);
            if (entry == null) continue;
            String path = entry.optString("path", "");
            long size = entry.optLong("size", -1);
            File from = path.isEmpty() ? null : safeChild(base, path);
            File to = path.isEmpty() ? null : safeChild(target, path);
            if (from == null || to == null)
                throw new IOException("Unsafe page path: " + path);
            if (to.isFile()) continue; // the package supplied a fresh copy
            if (!from.isFile() || from.length() != size)
                throw new IOException("The page this update builds on is missing " + path);
            File parent = to.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                throw new IOException("Cannot create " + parent);
            try (InputStream in = new BufferedInputStream(new FileInputStream(from));
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(to))) {
                int count;
                while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
            }
        }
    }

    // Unpacks the staged zip into `target`, guarding every entry against
    // escaping it and bounding the file count and total size.
    private static void unzip(File zip, File target) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long written = 0;
        int entries = 0;
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                if (++entries > 20000)
                    throw new IOException("The downloaded page has too many files.");
                File out = safeChild(target, entry.getName().replace('\\', '/'));
                if (out == null)
                    throw new IOException(
                            "The downloaded page has an unsafe path: " + entry.getName());
                File parent = out.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                    throw new IOException("Cannot create " + parent);
                try (OutputStream o = new BufferedOutputStream(new FileOutputStream(out))) {
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        written += count;
                        if (written > MAX_PAGE_BYTES)
                            throw new IOException("The downloaded page is too large.");
                        o.write(buffer, 0, count);
                    }
                }
            }
        }
    }

    // Resolves `relative` under `base`, rejecting traversal; null when the
    // result would escape `base`.
    private static File safeChild(File base, String relative) throws IOException {
        File out = base;
        for (String part : relative.split("/")) {
            if (part.isEmpty() || ".".equals(part) || "..".equals(part)) return null;
            out = new File(out, part);
        }
        File canonical = out.getCanonicalFile();
        String root = base.getCanonicalPath() + File.separator;
        return canonical.getPath().startsWith(root) ? canonical : null;
    }

    // Best-effort recursive delete.
    private static void deleteTree(File target) {
        if (target == null) return;
        File[] children = target.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        if (!target.delete() && target.exists())
            Log.w(TAG, "cannot delete " + target);
    }

    private void setState(String newPhase, String version, int value, String error, String newMode) {
        synchronized (lock) {
            phase = newPhase;
            stateVersion = version;
            percent = value;
            stateError = error;
            mode = newMode;
        }
        notifyState();
    }

    private void setProgress(int value) {
        synchronized (lock) {
            if (!"downloading".equals(phase) || value <= percent) return;
            percent = value;
        }
        notifyState();
    }

    private void fail(Exception e) {
        setState("error", null, 0, message(e), null);
    }

    private void notifyState() {
        JSONObject snapshot;
        synchronized (lock) {
            snapshot = snapshot();
        }
        listener.onState(snapshot);
    }

    // Caller holds `lock`.
    private JSONObject snapshot() {
        JSONObject json = new JSONObject();
        try {
            json.put("phase", phase);
            json.put("version", stateVersion == null ? JSONObject.NULL : stateVersion);
            json.put("percent", percent);
            json.put("error", stateError == null ? JSONObject.NULL : stateError);
            json.put("mode", mode == null ? JSONObject.NULL : mode);
        } catch (Exception e) {
            Log.w(TAG, "cannot build the update state", e);
        }
        return json;
    }

    private static String message(Exception e) {
        String text = e.getMessage();
        return text == null || text.isEmpty() ? e.toString() : text;
    }

    // Numeric dotted comparison, tolerant of a leading v and
    // pre-release/build suffixes; a pre-release sorts below its release.
    private static boolean isNewer(String candidate, String current) {
        int[] a = parseVersion(candidate);
        int[] b = parseVersion(current);
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int av = i < a.length ? a[i] : 0;
            int bv = i < b.length ? b[i] : 0;
            if (av != bv) return av > bv;
        }
        return false;
    }

    private static int[] parseVersion(String version) {
        if (version == null) version = "";
        String[] parts = version.replaceFirst("^[vV]", "")
                .replaceFirst("-", ".~.").split("[.+-]");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                out[i] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException e) {
                // The pre-release mark ranks below a release's missing part.
                out[i] = parts[i].equals("~") ? -1 : 0;
            }
        }
        return out;
    }

    private static String safe(String value) {
        return String.valueOf(value).replaceAll("[^\\w.-]", "_");
    }

    private static String readText(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // A BOM would corrupt the version text we compare against the
            // manifest.
            return new String(readAll(in), StandardCharsets.UTF_8)
                    .replace("\uFEFF", "");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
        return out.toByteArray();
    }
}
