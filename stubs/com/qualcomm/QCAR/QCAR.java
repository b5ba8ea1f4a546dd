/*
 * Stand-in for the QCAR AR camera SDK (a device SDK that is not served by any registry): only the
 * members that the app calls. It opens no camera; it keeps the state the app hands it.
 */
package com.qualcomm.QCAR;

import android.app.Activity;

public class QCAR {
    public static final int GL_20 = 2;

    static Activity activity;
    static int flags;
    static int progress = -1;
    static int surfaceWidth;
    static int surfaceHeight;
    static boolean surfaceCreated;

    public static void setInitParameters(Activity activity, int flags) {
        QCAR.activity = activity;
        QCAR.flags = flags;
        progress = 0;
    }

    /** Progress in percent up to 100; negative when setInitParameters was not called first. */
    public static int init() {
        if (activity == null) {
            return -1;
        }
        progress = Math.min(100, progress + 50);
        return progress;
    }

    public static void deinit() {
        activity = null;
        progress = -1;
        surfaceCreated = false;
    }

    public static void onSurfaceChanged(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    public static void onSurfaceCreated() {
        surfaceCreated = true;
    }
}
