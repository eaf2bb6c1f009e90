package com.qihoo.qplayer;

import android.content.Context;
import android.view.SurfaceHolder;

/**
 * Every method here is empty, so calls to it change nothing.
 */
class WakeLockHelper {

    public WakeLockHelper() {
    }

    public void stayAwake(boolean awake, SurfaceHolder surfaceHolder) {
    }

    public void setWakeMode(Context cxt, int modex) {

    }
}
