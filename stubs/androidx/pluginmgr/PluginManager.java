/*
 * Stand-in for the android-pluginmgr library's PluginManager, which no registry serves and whose dex loading
 * cannot run here. It reads a plug-in apk with PackageManager.getPackageArchiveInfo and starts the plug-in's
 * main activity by its component name. Only the members that the app calls.
 */
package androidx.pluginmgr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.pluginmgr.environment.PlugInfo;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

public class PluginManager {

    private static PluginManager singleton;

    private final Context context;

    private PluginManager(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        singleton = new PluginManager(context.getApplicationContext());
    }

    public static PluginManager getSingleton() {
        return singleton;
    }

    public Collection<PlugInfo> loadPlugin(File apk) throws Exception {
        PackageInfo info = context.getPackageManager()
                .getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
        if (info == null) {
            throw new Exception("not a plug-in apk: " + apk);
        }
        return Collections.singletonList(new PlugInfo(info));
    }

    public void startMainActivity(Context from, PlugInfo plug, Intent intent) throws Exception {
        intent.setComponent(new ComponentName(plug.getPackageName(), plug.packageInfo.activities[0].name));
        Log.i("PluginManager", "startMainActivity " + intent + " " + intent.getExtras());
        from.startActivity(intent);
    }

    /** Shuts the manager down: the next init starts a new one. */
    public void exit() {
        singleton = null;
    }
}
