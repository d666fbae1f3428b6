/*
 * Finds a process name by pid among the running app processes, and returns an empty string when no
 * process matches.
 */
package com.gardetia.v5.usb;

import android.app.ActivityManager;
import android.content.Context;

public class Utility {

    public static String getProcessName(Context context, int pid)
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses())
        {
            if (info.pid == pid)
            {
                return info.processName;
            }
        }
        return "";
    }
}
