/*
 * Starts plugin APKs through PluginManager and, in the app's main process, sets up
 * broadcast-driven control. StartLauncherActivity and StartLobbyActivity follow the same path.
 * Each first records which APK file and directory remoteService should load. It then rebinds
 * remoteService through the one shared RemoteServiceConnection, loads the plugin file and starts
 * its main activity. onCreate registers for a payment request server and for three custom
 * broadcast actions, one of which leads to StartLobbyActivity. The static fields are shared state:
 * whichever starter ran last decides what the connection rebinds to after a disconnect.
 */
package com.gardetia.v5.usb;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.IBinder;
import android.util.Log;

import androidx.pluginmgr.PluginManager;
import androidx.pluginmgr.environment.PlugInfo;

import com.gardetia.launcher.remoteService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class GardetiaApplication extends Application{

    
    /**
     * Created only in the process whose name matches the package name, so in any other process of
     * the app both stay null.
     */
    private JPaymentManager mPaymentManager = null;
    private JPaymentManager.JPaymentListener mPaymentListener = null;
    private BroadcastReceiver mBroadcastReceiver;

    private String mProcessName;
    /**
     * Set only by onCreate in the main process; onServiceDisconnected reads it to rebind, so it
     * relies on that onCreate having run.
     */
    private static Context mApplication;
    private static String mLobbyPackageName = "";
    /**
     * APK name and directory last passed to remoteService. Each starter overwrites them, and a
     * rebind after a disconnect reuses whatever was written last.
     */
    private static String mPluginApkDexFile = "";
    private static String mPluginApkDexPath = "";
    /**
     * Holds the most recent lobby loader thread; each StartLobbyActivity call replaces the
     * reference without waiting for the previous thread.
     */
    private static Thread mLobbyApkThread;
    
    /**
     * Runs the whole launch in one try, so any failure, such as an unreadable asset, an empty
     * plugin set or a refused start, ends the launch with only a stack trace and no result to the
     * caller.
     */
    public static void StartLauncherActivity(Activity context)
    {
        try
        {
            Log.e("GardetiaApplication", "StartLauncherActivity ");

            mPluginApkDexFile = "gardetia-launcher-common.apk";
            mPluginApkDexPath = context.getFilesDir().getAbsolutePath()+File.separator+"Patch2"+File.separator+"Common"+File.separator;
            Intent serverintent = new Intent(context.getApplicationContext(), remoteService.class);
            serverintent.putExtra("remoteService.load.apkfile", mPluginApkDexFile);
            serverintent.putExtra("remoteService.load.apkpath", mPluginApkDexPath);
            try
            {
                // Unbinding first makes the shared connection bind again with the new extras. When
                // nothing is bound yet, unbindService throws IllegalArgumentException, which the
                // catch absorbs so the bind below still runs.
                context.getApplicationContext().unbindService(RemoteServiceConnection);
            }
            catch(Exception e1)
            {
                e1.printStackTrace();
            }
            try
            {
                context.getApplicationContext().bindService(serverintent, RemoteServiceConnection, BIND_AUTO_CREATE);
            }
            catch(Exception e1)
            {
                e1.printStackTrace();
            }
            // init runs here, before the getSingleton call further down in this method.
            PluginManager.init(context.getApplicationContext());
            String PluginApkName = "gardetia-launcher-common.apk";
            String PatchApkPath = context.getFilesDir().getAbsolutePath()+File.separator+"Patch2"+File.separator+"Common"+File.separator+PluginApkName;
            File patchFile = new File(PatchApkPath);
            // When no patched copy exists under Patch2/Common, the bundled asset is used instead.
            if(!patchFile.exists()||patchFile.isDirectory())
            {
                Log.e("GardetiaApplication", "GetPluginApkPath copyAssetData "+PluginApkName);
                // The asset copy goes to the files directory root, not to Patch2/Common, so every
                // call that finds no patched copy repeats this copy.
                patchFile = new File(context.getFilesDir().getAbsolutePath()+File.separator+PluginApkName);
                // Writing to a .tmp name and renaming afterwards means a partly written copy never
                // sits under the final name.
                File patchFileTmp = new File(context.getFilesDir().getAbsolutePath()+File.separator+PluginApkName+".tmp");
                FileOutputStream os = new FileOutputStream(patchFileTmp);
                InputStream is = context.getAssets().open(PluginApkName);
                byte[] buf = new byte[10240];
                int count = 0;
                // read returns -1 at end of stream; the loop also stops on a zero-length read.
                while((count = is.read(buf))>0)
                {
                    os.write(buf, 0, count);
                }
                os.close();
                is.close();
                patchFileTmp.renameTo(patchFile);
                patchFile.setReadable(true);
                patchFile.setWritable(true);
            }
            PluginManager mgr = PluginManager.getSingleton();
            // Only the first PlugInfo is used; an empty result makes next() throw
            // NoSuchElementException, which the outer catch swallows.
            PlugInfo plug =  mgr.loadPlugin(patchFile).iterator().next();

            // Stays 0 when the archive can't be parsed or getPackageArchiveInfo returns null, so
            // the plugin receives CommonVersion=0 in that case.
            int versioncode = 0;
            try
            {
                PackageInfo pi = context.getPackageManager().getPackageArchiveInfo(patchFile.getAbsolutePath() , PackageManager.GET_ACTIVITIES);
                if(pi != null)
                    versioncode = pi.versionCode;
            }
            catch(Exception e1){}
            
            Intent intent = new Intent();
            // Forwards the calling activity's extras to the plugin. CommonVersion is put
            // afterwards, so it replaces any incoming extra with the same key.
            if(context.getIntent()!=null&&context.getIntent().getExtras()!=null)
            {
                intent.putExtras(context.getIntent().getExtras());
            }
            intent.putExtra("CommonVersion", versioncode);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mgr.startMainActivity(context , plug, intent);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Binds remoteService for the Update directory on the caller's thread, then loads and starts
     * the lobby plugin on a new thread.
     */
    public static void StartLobbyActivity(Context context) {
        mPluginApkDexFile = "gardetia-club-javapatch.apk";
        mPluginApkDexPath = context.getFilesDir().getAbsolutePath()+File.separator+"Update"+File.separator;
        Intent serverintent = new Intent(context.getApplicationContext(), remoteService.class);
        serverintent.putExtra("remoteService.load.apkfile", mPluginApkDexFile);
        serverintent.putExtra("remoteService.load.apkpath", mPluginApkDexPath);
        try
        {
            context.getApplicationContext().unbindService(RemoteServiceConnection);
        }
        catch(Exception e1)
        {
            e1.printStackTrace();
        }
        try
        {
            context.getApplicationContext().bindService(serverintent, RemoteServiceConnection, BIND_AUTO_CREATE);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        Log.e("GardetiaApplication", "StartLobbyActivity ");
        // File checks, plugin loading and the activity start run off the caller's thread, which is
        // the main thread when called from the broadcast receiver.
        mLobbyApkThread = new Thread()
        {
            @Override
            public void run() {
                String PluginApkName = "gardetia-club-javapatch.apk";
                String PluginApkPath = context.getFilesDir().getAbsolutePath()+File.separator+"Update"+File.separator+PluginApkName;
                File patchFile = new File(PluginApkPath);
                // A missing or directory path only logs. Unlike the launcher path, there is no
                // asset fallback and no activity is started.
                if(patchFile.exists()&&!patchFile.isDirectory())
                {
                    // The class lock serializes overlapping loads, such as repeated start
                    // broadcasts, so only one thread at a time loads the plugin and writes
                    // mLobbyPackageName.
                    synchronized(GardetiaApplication.class)
                    {
                        try
                        {
                            Log.e("GardetiaApplication", "GetPluginApkPath "+PluginApkName+" "+mLobbyPackageName);
                            PluginManager mgr = PluginManager.getSingleton();
                            PlugInfo plug =  mgr.loadPlugin(patchFile).iterator().next();
                            mLobbyPackageName = plug.getPackageName();
                            Log.e("GardetiaApplication", "StartLobbyActivity GetPluginApkInfo "+plug);
                            Intent intent = new Intent();
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mgr.startMainActivity(context , plug, intent);
                        }
                        catch(Exception e2)
                        {
                            e2.printStackTrace();
                        }
                        Log.e("GardetiaApplication", "GetPluginApkPath "+PluginApkName+" "+mLobbyPackageName);
                    }
                }
                else
                {
                    Log.e("GardetiaApplication", "GetPluginApkPath error not exists "+PluginApkName+" "+mLobbyPackageName);
                }                
            }
        };
        mLobbyApkThread.start();
    }
    
    /**
     * One connection object shared by both starters, so unbindService in either starter releases
     * the binding made by the other.
     */
    private static ServiceConnection RemoteServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e("GardetiaApplication", "remoteService bind Connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("GardetiaApplication", "remoteService bind Disconnected");
            // Rebinds with the current static file and path, so the service comes back loading
            // whichever APK was requested last.
            Intent serverintent = new Intent(mApplication, remoteService.class);
            serverintent.putExtra("remoteService.load.apkfile", mPluginApkDexFile);
            serverintent.putExtra("remoteService.load.apkpath", mPluginApkDexPath);
            mApplication.getApplicationContext().bindService(serverintent, RemoteServiceConnection, BIND_AUTO_CREATE);
        }
    };
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("GardetiaApplication", "Application onCreate "+this.toString());
        // Application.onCreate runs in every process of the app. Only the process named after the
        // package sets up payment and broadcast handling.
        mProcessName = Utility.getProcessName(this, android.os.Process.myPid());
        if(mProcessName.equalsIgnoreCase(getPackageName()))
        {
            mApplication = this;
            mPaymentManager = new JPaymentManager(this);
            mPaymentListener = new JPaymentManager.JPaymentListener()
            {
    
                @Override
                public void onRequestPayment(JPaymentManager.JPaymentOrder data) {
                    if(mPaymentManager != null&&mPaymentListener != null)
                    {
                        Log.e("GardetiaApplication", "GardetiaApplication RequestPayment goodsid="+data.m_GoodsId);
                    }
                }
    
                @Override
                public void onReplyPayment(JPaymentManager.JPaymentOrder data) {
                    
                }
                
            };
            // Registers a receiver on this application context, so JPaymentManager request
            // broadcasts reach onRequestPayment above.
            mPaymentManager.GetPaymentReceiver(mPaymentListener).StartServer();
            
            //create a BroadcastReceiver  
            mBroadcastReceiver = new BroadcastReceiver() {  
                @Override  
                public void onReceive(Context context, Intent intent) {  
                    String action = intent.getAction();
                    if (action != null)
                    {
                        Log.e("GardetiaApplication", "GardetiaApplication onReceive broadcast action="+action);
                        if(action.equals("Gardetia_Request_Restart_Application"))
                        {
                            // Plugins are shut down through PluginManager before the Restart
                            // activity is launched.
                            PluginManager.getSingleton().exit(); 
                            Intent activityintent = new Intent();
                            activityintent.setClass(GardetiaApplication.this, Restart.class);
                            // An Application context can start an activity only with
                            // FLAG_ACTIVITY_NEW_TASK.
                            activityintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            GardetiaApplication.this.startActivity(activityintent);
                        }
                        else if(action.equals("Gardetia_Request_Load_Yundonghui"))
                        {
                            
                        }
                        else if(action.equals("Gardetia_Request_Start_Yundonghui"))
                        {
                            GardetiaApplication.StartLobbyActivity(GardetiaApplication.this);
                        }
                    }
                }  
            };  
            IntentFilter filter = new IntentFilter();     
            filter.addAction("Gardetia_Request_Restart_Application");
            filter.addAction("Gardetia_Request_Start_Yundonghui");
            filter.addAction("Gardetia_Request_Load_Yundonghui");
            registerReceiver(mBroadcastReceiver, filter);
        }
        
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e("GardetiaApplication", "Application onConfigurationChanged uiMode="+newConfig.uiMode);
    }
    
}
