package net.lanbetia.ibet.soccer.dev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The README's start command, outside the test run: {@code mvn test -Dtest=StartApp}. Robolectric is
 * the host: it installs a WebView package, as on a device, sends the manifest's launcher intent and
 * takes the activity to resumed, then this prints what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Starts the app as Android does; the tests start it the same way. */
    static MainActivity launch() throws ClassNotFoundException {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainActivity) Robolectric.buildActivity(activity, launch).setup().get();
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Bridge bridge = launch().getBridge();
        System.out.println("WebView loaded: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        System.out.println("InstallSourcePlugin on the bridge: " + bridge.getPlugin("InstallSourcePlugin").getInstance());
    }
}
