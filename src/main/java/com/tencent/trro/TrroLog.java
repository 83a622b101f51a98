/*
 * Level-filtered wrapper over android.util.Log; enabled and the static threshold are checked on
 * every call before it dispatches to the matching Log method.
 */
package com.tencent.trro;

import android.util.Log;

public class TrroLog {
    // Levels: 0 verbose, 1 debug, 2 info, 3 warn, 4 and 5 error
    public static int level = 1;
    public static boolean enabled = true;
    public static void log (int level, String tag, String msg) {
        // Messages below the threshold are dropped; with the default of 1, verbose (0) is skipped.
        // A level above 5 passes this check but matches no case, so nothing is written.
        if (!enabled || level < TrroLog.level) {
            return ;
        }
        switch (level) {
            case 0 :
                Log.v(tag, msg);
                break;
            case 1 :
                Log.d(tag, msg);
                break;
            case 2 :
                Log.i(tag, msg);
                break;
            case 3 :
                Log.w(tag, msg);
                break;
            case 4 :
            case 5 :
                Log.e(tag, msg);
                break;
        }
    }

    public static void debug(String tag, String msg) {
        log (1, tag, msg);
    }

    public static void error(String tag, String msg) {
        log (4, tag, msg);
    }

    public static void info(String tag, String msg) {
        log (2, tag, msg);
    }
}
