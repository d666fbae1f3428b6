/*
 * Stand-in for the android-pluginmgr library's PlugInfo, which no registry serves: a loaded plug-in apk
 * as its PackageInfo. Only the members that the app calls.
 */
package androidx.pluginmgr.environment;

import android.content.pm.PackageInfo;

public class PlugInfo {

    public final PackageInfo packageInfo;

    public PlugInfo(PackageInfo packageInfo) {
        this.packageInfo = packageInfo;
    }

    public String getPackageName() {
        return packageInfo.packageName;
    }
}
