package net.lanbetia.ibet.soccer.dev;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;

import net.lanbetia.ibet.soccer.dev.plugins.InstallSourcePlugin;

public class MainActivity extends BridgeActivity {

    // SharedPreferences file and keys
    private static final String UPDATE_PREFS = "app_update_prefs";
    /**
     * Holds the versionCode seen at the last resume, as a long; a missing key reads as -1, which
     * means nothing has been stored yet.
     */
    private static final String LAST_VERSION_CODE_KEY = "last_version_code";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which builds the bridge that exposes plugins to
        // JavaScript.
        registerPlugin(InstallSourcePlugin.class);
        super.onCreate(savedInstanceState);

        // The bridge and its WebView exist only after super.onCreate has run.
        WebView webView = this.bridge.getWebView();

        // Enable popup settings
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // With multiple windows supported, window.open and target=_blank call onCreateWindow below
        // instead of navigating the main view.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setDomStorageEnabled(true);

        // Clear HTTP cache and load everything from the network
        webView.clearCache(true); // Clear cached resources
        // Clearing the cache on every create and then loading with LOAD_NO_CACHE means the page
        // always fetches its resources from the network.
        webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE); // Avoid reusing old content

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The popup WebView is not added to any layout here; it only receives the popup's
                // navigation, which its client below sends to another activity.
                WebView newWebView = new WebView(MainActivity.this);

                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        // Newer WebView versions call this overload and older ones call the String
                        // overload; both go through handlePopupUrl.
                        return handlePopupUrl(request.getUrl().toString());
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return handlePopupUrl(url);
                    }

                    // Returning true stops the popup WebView from loading the URL because another
                    // activity has taken it; null and other schemes return false and load inside
                    // the popup view.
                    private boolean handlePopupUrl(String url) {
                        if (url == null) return false;

                        if (url.startsWith("intent://")) {
                            handleIntent(url);
                            return true;
                        }

                        if (url.startsWith("http://") || url.startsWith("https://")) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(browserIntent);
                            return true;
                        }

                        return false;
                    }
                });

                // resultMsg.obj carries the transport; setting the new view and sending the
                // message completes window creation, and returning true tells WebView a window was
                // provided.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                return true;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Custom WebViewClient to intercept intent links in both main and iframes
        bridge.getWebView().setWebViewClient(new BridgeWebViewClient(this.bridge) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.startsWith("intent://")) {
                    Log.d("IntentHandler", "Main Navigation Detected: " + url);
                    handleIntent(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.startsWith("intent://")) {
                    Log.d("IntentHandler", "Iframe Intent Detected: " + url);
                    runOnUiThread(() -> handleIntent(url));
                    return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream("".getBytes()));
                }
                return super.shouldInterceptRequest(view, request);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("AppUpdate", "onResume triggered, checking for APK version change.");

        // Detect if APK was replaced while the task was alive in recents
        if (hasAppVersionChanged()) {
            Log.i("AppUpdate", "Detected APK update while old process was alive. Restarting task.");
            forceFreshStartAfterUpdate();
        } else {
            Log.d("AppUpdate", "No APK version change detected. Continuing normally.");
        }
    }

    /**
     * Handle intent URLs like intent:// or fallback to Play Store if the app is not installed.
     */
    private void handleIntent(String url) {
        try {
            String processedUrl = url;

            if (url.startsWith("intent://")) {
                // The link's declared scheme (";scheme=zxing;") takes the place of intent://, else https.
                String scheme = url.contains(";scheme=") ? url.split(";scheme=")[1].split(";")[0] : "https";
                processedUrl = url.replace("intent://", scheme + "://");
                Log.d("IntentHandler", "Scheme swapped to " + scheme + ": " + processedUrl);
            }

            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(processedUrl));
            // BROWSABLE limits resolution to activities that accept links opened from a browser.
            viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);

            // Pinning the package means that if the app is not installed, startActivity throws and
            // the catch below falls back to the store page.
            if (url.contains("package=")) {
                try {
                    // Takes the text after package= up to the next ';', e.g. "com.example". If
                    // parsing fails, the intent launches without a package.
                    String packagePart = url.split("package=")[1].split(";")[0];
                    viewIntent.setPackage(packagePart);
                } catch (Exception ignored) {}
            }

            Log.d("IntentHandler", "Launching Intent: " + viewIntent.getDataString());
            startActivity(viewIntent);

        } catch (Exception e) {
            Log.e("IntentHandler", "Launch failed", e);

            if (url.contains("package=")) {
                try {
                    String pkg = url.split("package=")[1].split(";")[0];
                    Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
                    startActivity(fallback);
                } catch (Exception ignored) {}
            }
        }
    }

    // ---------------- APK Update Detection / Forced Restart ----------------

    /**
     * Detect if the APK has been updated by comparing the current versionCode with the stored one.
     */
    private boolean hasAppVersionChanged() {
        long currentVersionCode = getCurrentVersionCode();
        Log.d("AppUpdate", "hasAppVersionChanged: currentVersionCode=" + currentVersionCode);

        // getCurrentVersionCode returns -1 on failure; zero is also treated as unusable, and the
        // stored value is left untouched.
        if (currentVersionCode <= 0L) {
            Log.w("AppUpdate", "hasAppVersionChanged: invalid versionCode (<= 0), skipping check.");
            return false;
        }

        SharedPreferences prefs = getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE);
        long lastStoredVersionCode = prefs.getLong(LAST_VERSION_CODE_KEY, -1L);
        Log.d("AppUpdate", "hasAppVersionChanged: lastVersionCode=" + lastStoredVersionCode);

        // commit writes synchronously, so the new code is on disk before
        // forceFreshStartAfterUpdate may kill the process.
        boolean saved = prefs.edit()
                .putLong(LAST_VERSION_CODE_KEY, currentVersionCode)
                .commit();
        Log.d("AppUpdate", "hasAppVersionChanged: saved currentVersionCode=" + currentVersionCode +
                " to SharedPreferences (commit=" + saved + ").");

        // Example: stored 41 and current 42 returns true; the next resume reads 42 against 42 and
        // returns false.
        if (lastStoredVersionCode == -1L) {
            Log.d("AppUpdate", "hasAppVersionChanged: first run, no previous version stored. No update detected.");
            return false;
        }

        if (lastStoredVersionCode != currentVersionCode) {
            Log.i("AppUpdate", "hasAppVersionChanged: version changed from "
                    + lastStoredVersionCode + " to " + currentVersionCode);
            return true;
        }

        Log.d("AppUpdate", "hasAppVersionChanged: version unchanged (" + currentVersionCode + ").");
        return false;
    }

    /**
     * Get current app versionCode in a compatible way for different SDK levels.
     */
    private long getCurrentVersionCode() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // getLongVersionCode (API 28+) also carries versionCodeMajor in its upper 32 bits;
            // older releases give the int versionCode, widened to long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                long code = packageInfo.getLongVersionCode();
                Log.d("AppUpdate", "getCurrentVersionCode: using getLongVersionCode()=" + code);
                return code;
            } else {
                @SuppressWarnings("deprecation")
                int code = packageInfo.versionCode;
                Log.d("AppUpdate", "getCurrentVersionCode: using legacy versionCode=" + code);
                return code;
            }
        } catch (Exception e) {
            Log.e("AppUpdate", "getCurrentVersionCode: unable to read versionCode", e);
            return -1L;
        }
    }

    /**
     * Called after an APK update was detected while the old process was still alive:
     * cleans up caches and WebView data, restarts the launch activity in a new, cleared
     * task and ends the current process.
     */
    private void forceFreshStartAfterUpdate() {
        Log.i("AppUpdate", "forceFreshStartAfterUpdate: starting fresh restart sequence.");

        // 1) Clean up app cache and WebView data directories
        try {
            File cacheDir = getCacheDir();
            // The parent of the files directory is the app's data directory, which holds the
            // WebView folders named below.
            File dataDir = new File(getFilesDir().getParent());

            if (cacheDir.exists()) {
                deleteDir(cacheDir);
                Log.d("AppUpdate", "forceFreshStartAfterUpdate: deleted cache dir.");
            }

            // Delete WebView-specific local data to remove stale bundles
            String[] webviewDirs = {"app_webview", "app_webview_default"};
            for (String name : webviewDirs) {
                File dir = new File(dataDir, name);
                if (dir.exists()) {
                    deleteDir(dir);
                    Log.d("AppUpdate", "forceFreshStartAfterUpdate: deleted " + name);
                }
            }

        } catch (Exception e) {
            Log.e("AppUpdate", "forceFreshStartAfterUpdate: error clearing dirs", e);
        }

        // 2) Clear WebStorage (local storage, indexed DB, etc.)
        WebStorage.getInstance().deleteAllData();

        // 3) Clear WebView and its native cache so old version assets are not reused
        WebView webView = (bridge != null) ? bridge.getWebView() : null;
        if (webView != null) {
            Log.d("AppUpdate", "forceFreshStartAfterUpdate: clearing WebView history, cache and form data.");
            webView.clearHistory();
            webView.clearCache(true);
            webView.clearFormData();
            Log.d("AppUpdate", "forceFreshStartAfterUpdate: WebView cleared.");
        } else {
            Log.w("AppUpdate", "forceFreshStartAfterUpdate: WebView is null, skipping cache clear.");
        }

        // 4) Relaunch the app as if the user opened it again
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            Log.d("AppUpdate", "forceFreshStartAfterUpdate: scheduling restart via AlarmManager.");
            launchIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
            );
            startActivity(launchIntent);
        } else {
            Log.e("AppUpdate", "forceFreshStartAfterUpdate: launchIntent is null, cannot relaunch app.");
        }

        Log.i("AppUpdate", "forceFreshStartAfterUpdate: killing process.");
        // 5) Close all activities of this task and end this process
        finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Recursively delete a directory and its contents.
     */
    private boolean deleteDir(File dir) {
        // Children are removed first because File.delete fails on a non-empty directory. list()
        // returns null on an I/O error, leaving that directory undeleted. The return value is
        // ignored by callers.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    deleteDir(new File(dir, child));
                }
            }
        }
        return dir != null && dir.delete();
    }
}
