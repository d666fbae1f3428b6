/*
 * Bound service that, on every bind, loads the apk named by the intent's path and file extras into
 * the plug-in manager. It always returns the same plain Binder, so the client connects even when
 * the file is missing or loading throws. PluginManager.init runs before each load, so every bind
 * replaces the earlier singleton.
 */
package com.gardetia.launcher;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.pluginmgr.PluginManager;
import androidx.pluginmgr.environment.PlugInfo;

import java.io.File;

public class remoteService extends Service {

    private final IBinder mBinder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        File apk = new File(intent.getStringExtra("remoteService.load.apkpath"), intent.getStringExtra("remoteService.load.apkfile"));
        Log.e("remoteService", "onBind "+apk.getAbsolutePath());
        if(apk.exists()&&!apk.isDirectory())
        {
            try
            {
                PluginManager.init(getApplicationContext());
                // Only the first entry of the returned collection is logged; an empty collection
                // throws here and is caught below.
                PlugInfo plug = PluginManager.getSingleton().loadPlugin(apk).iterator().next();
                Log.e("remoteService", "onBind loadPlugin "+plug.getPackageName());
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return mBinder;
    }
}
