/*
 * Robolectric tests that drive the app through its launcher activity, broadcasts and bound
 * service. They check the results through shadow state: started intents, registered receivers,
 * bound connections and captured log lines. Most tests build the activity with launch() and then
 * idle the main looper, so posted work, broadcasts and service callbacks are delivered before the
 * asserts. The bundled common apk is copied out of the assets wherever a test needs a patched or
 * club apk to exist.
 */
package com.gardetia.v5.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GardetiaApplicationTest {

    static final ComponentName COMMON_MAIN = new ComponentName("com.gardetia.launcher.common", "com.gardetia.launcher.common.MainActivity");
    /**
     * Value that the started intent must carry in its CommonVersion extra.
     */
    static final int COMMON_VERSION = 7;

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates the parent folders first; Files.copy throws if the target already exists, so each
     * path can be copied only once per test.
     */
    private void copyAsset(File to) throws Exception {
        to.getParentFile().mkdirs();
        try (InputStream in = app.getAssets().open("gardetia-launcher-common.apk")) {
            Files.copy(in, to.toPath());
        }
    }

    /**
     * Uses the app's own launch intent plus a user extra of u1, and runs MainActivity through
     * setup, which triggers the launcher start.
     */
    private ActivityController<MainActivity> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra("user", "u1");
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Runs every task queued on the main looper, such as broadcast deliveries and service
     * connection callbacks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    /** Waits for a line that the lobby thread logs last. */
    private static void awaitLogged(String text) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds, because the line is written off the main thread
        // and idling the looper does not wait for it.
        for (long end = System.currentTimeMillis() + 10000; !logged(text) && System.currentTimeMillis() < end; ) Thread.sleep(20);
        assertTrue(logged(text));
    }

    @Test
    public void launcherStartsCommonPluginFromAssetWithItsVersion() {
        launch();
        // The first started activity must be the common plug-in's main activity, with the version
        // and user extras and the NEW_TASK flag, and the asset apk must be left copied into the
        // files dir.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(COMMON_MAIN, started.getComponent());
        assertEquals(COMMON_VERSION, started.getIntExtra("CommonVersion", 0));
        assertEquals("u1", started.getStringExtra("user"));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(new File(app.getFilesDir(), "gardetia-launcher-common.apk").isFile());
    }

    @Test
    public void launcherPrefersPatchedCommonPluginAndRemoteServiceLoadsIt() throws Exception {
        // A patched copy under Patch2/Common must be used instead of the asset, so no files-dir
        // copy appears, and the remote service's bind must load it through the plug-in manager.
        copyAsset(new File(app.getFilesDir(), "Patch2/Common/gardetia-launcher-common.apk"));
        launch();
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(COMMON_MAIN, started.getComponent());
        assertEquals(COMMON_VERSION, started.getIntExtra("CommonVersion", 0));
        assertFalse(new File(app.getFilesDir(), "gardetia-launcher-common.apk").exists());
        assertTrue(logged("onBind loadPlugin com.gardetia.launcher.common"));
    }

    @Test
    public void remoteServiceIsBoundAgainWhenItDisconnects() {
        launch();
        idle();
        // Simulating a disconnect on the first recorded connection must lead to a new bind, which
        // shows up as a fresh Connected line after the clear.
        assertTrue(logged("remoteService bind Connected"));
        ShadowLog.clear();
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        idle();
        assertTrue(logged("remoteService bind Connected"));
    }

    @Test
    public void onCreateSetsUpPaymentAndRequestsOnlyInTheMainProcess() {
        // The app's first onCreate, run by Robolectric in the main process, has registered the
        // restart and payment receivers.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("Gardetia_Request_Restart_Application")));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(JPaymentManager.JPaymentManager_Order_Request)));
        int receivers = shadowOf(app).getRegisteredReceivers().size();

        // When the only running process with the current pid is the :remote one, a second onCreate
        // must register no more receivers.
        ActivityManager.RunningAppProcessInfo remote = new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":remote", Process.myPid(), null);
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(remote));
        app.onCreate();
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void paymentRequestReachesTheAppListener() {
        // A request sent through a separate JPaymentManager must reach the listener that the
        // application registered, which logs the goods id.
        new JPaymentManager(app).SendRequestPayBroadCast("o1", "u1", "coins", "100 coins", "http://cb", "9.99", "G42", "new");
        idle();
        assertTrue(logged("GardetiaApplication RequestPayment goodsid=G42"));
    }

    @Test
    public void restartBroadcastRestartsTheLauncher() {
        launch();
        shadowOf(app).clearNextStartedActivities();
        // The restart broadcast must start Restart; building Restart must finish it and start
        // MainActivity, which again starts the common plug-in.
        app.sendBroadcast(new Intent("Gardetia_Request_Restart_Application"));
        idle();
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(Restart.class.getName(), restart.getComponent().getClassName());

        Restart activity = Robolectric.buildActivity(Restart.class, restart).setup().get();
        assertTrue(activity.isFinishing());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, main).setup();
        assertEquals(COMMON_MAIN, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void lobbyStartsClubPluginOnlyWhenItsApkExists() throws Exception {
        launch();
        shadowOf(app).clearNextStartedActivities();
        // Without Update/gardetia-club-javapatch.apk, the lobby thread logs an error and starts
        // nothing; once the apk is copied there, the same broadcast starts the common plug-in in a
        // new task.
        app.sendBroadcast(new Intent("Gardetia_Request_Start_Yundonghui"));
        idle();
        awaitLogged("error not exists gardetia-club-javapatch.apk");
        assertNull(shadowOf(app).getNextStartedActivity());

        copyAsset(new File(app.getFilesDir(), "Update/gardetia-club-javapatch.apk"));
        app.sendBroadcast(new Intent("Gardetia_Request_Start_Yundonghui"));
        idle();
        awaitLogged("GetPluginApkPath gardetia-club-javapatch.apk com.gardetia.launcher.common");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(COMMON_MAIN, started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void configurationChangeLogsUiMode() {
        Configuration config = new Configuration(app.getResources().getConfiguration());
        // Adds night mode to the current configuration; the app must log the resulting uiMode
        // integer.
        config.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;
        app.onConfigurationChanged(config);
        assertTrue(logged("onConfigurationChanged uiMode=" + config.uiMode));
    }
}
