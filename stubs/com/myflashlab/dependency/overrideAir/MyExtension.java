/*
 * Stand-in for the shared AIR dependency's MyExtension (com.myflashlab.dependency.overrideAir),
 * which no package registry serves: only the trace call that the rich web view uses, written to
 * Android's log.
 */
package com.myflashlab.dependency.overrideAir;

import android.util.Log;

public class MyExtension {
    public static void toTrace(String aneName, String className, String message) {
        Log.i(aneName, className + ": " + message);
    }
}
