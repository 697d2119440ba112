package net.lanbetia.ibet.soccer.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The expected opened link is this text with "intent" swapped for the declared scheme "zxing",
     * the fragment kept as it is.
     */
    private static final String LINK = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end";
    private static final String LINK_OPENED = "zxing://scan/#Intent;scheme=zxing;package=com.example.scanner;end";
    private static final String LINK_WITHOUT_SCHEME = "intent://scan/#Intent;package=com.example.scanner;end";

    // ---- Start

    @Test
    public void startRegistersThePluginAndSetsTheWebViewUp() throws Exception {
        MainActivity activity = StartApp.launch();
        WebView webView = activity.getBridge().getWebView();
        WebSettings settings = webView.getSettings();

        assertNotNull(activity.getBridge().getPlugin("InstallSourcePlugin"));
        assertTrue(settings.getJavaScriptCanOpenWindowsAutomatically());
        assertTrue(settings.supportMultipleWindows());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        // Covers the disk cache, not just memory, as asserted through the shadow WebView.
        assertTrue(shadowOf(webView).didClearCacheIncludeDiskFiles());
        assertEquals("http://localhost", shadowOf(webView).getLastLoadedUrl());
    }

    // ---- Popups

    @Test
    public void popupHandsItsFirstNavigationOn() throws Exception {
        MainActivity activity = StartApp.launch();
        WebView webView = activity.getBridge().getWebView();
        WebView[] handedOn = new WebView[1];
        // Captures the WebView that the chrome client puts into the transport before sending the
        // message back to this handler.
        Handler opener = new Handler(Looper.getMainLooper(), message -> {
            handedOn[0] = ((WebView.WebViewTransport) message.obj).getWebView();
            return true;
        });

        // The message is only delivered when the main looper is idled below, so handedOn[0] is
        // null until then.
        assertTrue(shadowOf(webView).getWebChromeClient()
                .onCreateWindow(webView, false, true, Message.obtain(opener, 0, webView.new WebViewTransport())));
        shadowOf(Looper.getMainLooper()).idle();
        WebView popup = handedOn[0];
        WebViewClient client = shadowOf(popup).getWebViewClient();

        // The popup's first real navigation is not loaded in the popup; it goes to an external
        // ACTION_VIEW intent with the same URL.
        assertTrue(client.shouldOverrideUrlLoading(popup, request("https://example.com/page", true)));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/page", browser.getDataString());

        // Uses the String overload of shouldOverrideUrlLoading, so both overloads are covered.
        assertTrue(client.shouldOverrideUrlLoading(popup, LINK_WITHOUT_SCHEME));
        assertEquals("https://scan/#Intent;package=com.example.scanner;end",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // about:blank returns false and starts nothing, so the popup can load its blank page
        // without firing an intent.
        assertFalse(client.shouldOverrideUrlLoading(popup, "about:blank"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // ---- intent:// links

    @Test
    public void intentLinkOpensItsAppOrElseTheStorePage() throws Exception {
        MainActivity activity = StartApp.launch();
        WebView webView = activity.getBridge().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The scanner is installed and opens its declared scheme.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName scanner = new ComponentName("com.example.scanner", "com.example.scanner.Scan");
        IntentFilter zxing = new IntentFilter(Intent.ACTION_VIEW);
        zxing.addCategory(Intent.CATEGORY_DEFAULT);
        zxing.addCategory(Intent.CATEGORY_BROWSABLE);
        zxing.addDataScheme("zxing");
        // Registers an activity and a VIEW/DEFAULT/BROWSABLE filter on the zxing scheme, so the
        // converted link resolves to the scanner.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(scanner, zxing);

        assertTrue(client.shouldOverrideUrlLoading(webView, request(LINK, true)));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(LINK_OPENED, opened.getDataString());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        // The target package comes from the link's package= parameter.
        assertEquals("com.example.scanner", opened.getPackage());

        // The scanner is not installed; only the store answers.
        shadowOf(activity.getPackageManager()).removePackage("com.example.scanner");
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        Intent storePage = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.scanner"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(storePage, store);

        assertTrue(client.shouldOverrideUrlLoading(webView, request(LINK, true)));
        assertEquals(storePage.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void iframeIntentLinkGetsAnEmptyAnswerAndOpensItsApp() throws Exception {
        MainActivity activity = StartApp.launch();
        WebView webView = activity.getBridge().getWebView();

        // Sub-frame requests go through shouldInterceptRequest instead of
        // shouldOverrideUrlLoading, and the app launch happens through the main looper, hence the
        // idle call below.
        WebResourceResponse answer = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request(LINK, false));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("text/plain", answer.getMimeType());
        // read() returning -1 at once means the answer has an empty body.
        assertEquals(-1, answer.getData().read());
        assertEquals(LINK_OPENED, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void otherUrlsGoOnToCapacitor() throws Exception {
        MainActivity activity = StartApp.launch();
        WebView webView = activity.getBridge().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A main-frame localhost URL is not overridden, and Capacitor's interception serves it as
        // text/html.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("http://localhost/", true)));
        assertEquals("text/html", client.shouldInterceptRequest(webView, request("http://localhost/", true)).getMimeType());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // ---- Fresh start after an APK update

    @Test
    public void firstRunAndSameVersionGoOn() throws Exception {
        MainActivity first = StartApp.launch();
        // The first launch records the current version code, which is 1 in this build.
        assertEquals(1L, updatePrefs().getLong("last_version_code", -1L));
        MainActivity again = StartApp.launch();

        assertFalse(first.isFinishing() || again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void changedVersionClearsDataAndStartsAFreshTask() throws Exception {
        // Seeds a stored code that differs from the current 1, so the launch takes the update
        // path.
        updatePrefs().edit().putLong("last_version_code", 7L).commit();
        Context context = RuntimeEnvironment.getApplication();
        File cached = new File(context.getCacheDir(), "bundle.js");
        // The parent of the files directory is the app's data directory, where the WebView's data
        // folder sits.
        File webViewData = new File(context.getFilesDir().getParent(), "app_webview");
        assertTrue(cached.createNewFile() && webViewData.mkdirs());

        MainActivity activity = StartApp.launch();

        assertFalse(cached.exists() || webViewData.exists());
        assertTrue(shadowOf(activity.getBridge().getWebView()).wasClearHistoryCalled());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Masks the flags so that only NEW_TASK and CLEAR_TASK are compared, and any other flags
        // are ignored.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // The new code is stored before the restart, so the next launch does not wipe again.
        assertEquals(1L, updatePrefs().getLong("last_version_code", -1L));
    }

    // ---- Install source

    @Test
    public void installSourceResolvesWithTheInstaller() throws Exception {
        MainActivity activity = StartApp.launch();
        shadowOf(activity.getPackageManager())
                .setInstallSourceInfo(activity.getPackageName(), "com.android.vending", "com.android.vending");

        String answer = getInstallSource(activity);

        // The evaluated JavaScript is passed as the failure message, so a failed assert shows the
        // whole answer.
        assertTrue(answer, answer.contains("\"success\":true"));
        assertTrue(answer, answer.contains("\"InstallerPackageName\":\"com.android.vending\""));
    }

    @Test
    public void installSourceRejectsWhenThePackageManagerThrows() throws Exception {
        // No install source is recorded, so the package manager throws NameNotFoundException.
        String answer = getInstallSource(StartApp.launch());

        assertTrue(answer, answer.contains("\"success\":false"));
        assertTrue(answer, answer.contains("Error retrieving install source"));
    }

    /** Makes the call that Capacitor's native-bridge.js makes and returns what comes back to the WebView. */
    private static String getInstallSource(MainActivity activity) {
        // Sends the same JSON message that the JavaScript side posts to the "androidBridge"
        // interface: callback id, plugin id, method name and options.
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"1\",\"pluginId\":\"InstallSourcePlugin\",\"methodName\":\"getInstallSource\",\"options\":{}}");
        // The plugin call can run on a looper other than the main one, so every known looper is
        // drained.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        // Drains the main looper again, because the answer to the WebView may be posted there only
        // after the other loopers have run.
        shadowOf(Looper.getMainLooper()).idle();
        // The last evaluated JavaScript carries the callback result, with the "success" flag and
        // either the data or the error message.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private static SharedPreferences updatePrefs() {
        // The preferences name and the "last_version_code" key must match what MainActivity reads
        // and writes, or the version checks see nothing.
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_update_prefs", Context.MODE_PRIVATE);
    }

    /**
     * A minimal GET request; mainFrame decides which branch the tests hit, and hasGesture is
     * always true so the link counts as user-initiated.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }
}
