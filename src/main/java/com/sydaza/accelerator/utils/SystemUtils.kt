/*
 * Checks through the ActivityManager whether a process with a given name is running.
 */
package com.sydaza.accelerator.utils

import android.app.ActivityManager
import android.content.Context

object SystemUtils {
    /**
     * True when a running process carries the given name, as the app's main process carries its
     * package name.
     */
    fun isAppAlive(context: Context, packageName: String): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list counts as not running.
        return am.runningAppProcesses?.any { it.processName == packageName } ?: false
    }
}
