/*
 * Gives JavaScript a getInstallSource call that resolves with the package name of the app that
 * installed this one, or rejects if the lookup throws. On API 30+ it reads getInstallSourceInfo;
 * on older releases it uses getInstallerPackageName.
 */
package net.lanbetia.ibet.soccer.dev.plugins;

import android.content.pm.PackageManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name ="InstallSourcePlugin")
public class InstallSourcePlugin extends Plugin {
    @PluginMethod
    public void getInstallSource(PluginCall call) {
        try {
            PackageManager pm = getActivity().getPackageManager();
            String packageName = getActivity().getPackageName();
            String installerPackageName;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installerPackageName = pm.getInstallSourceInfo(packageName).getInstallingPackageName();
            } else {
                installerPackageName = pm.getInstallerPackageName(packageName);
            }

            JSObject ret = new JSObject();
            // JavaScript reads the result under the key "InstallerPackageName"; the value may be
            // null when the system records no installer.
            ret.put("InstallerPackageName", installerPackageName);
            System.out.println(ret);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Error retrieving install source", e);
        }
    }
}
