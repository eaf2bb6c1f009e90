/*
 * Keeps the device awake during playback. setWakeMode builds a wake lock of the given mode, and
 * stayAwake acquires or releases it and sets the surface's keep-screen-on flag. Until setWakeMode
 * runs, stayAwake only touches the surface.
 */
package com.qihoo.qplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;
import android.view.SurfaceHolder;

class WakeLockHelper {

    private PowerManager.WakeLock mWakeLock = null;

    public WakeLockHelper() {
    }

    @SuppressLint("Wakelock")
    public void stayAwake(boolean awake, SurfaceHolder surfaceHolder) {
        if (mWakeLock != null) {
            if (awake && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            } else if (!awake && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
        if (surfaceHolder != null) {
            surfaceHolder.setKeepScreenOn(awake);
        }
    }

    public void setWakeMode(Context context, int mode) {
        boolean washeld = false;
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                washeld = true;
                // The old lock is released before it is dropped, so it is not left held; washeld
                // then re-acquires the new one.
                mWakeLock.release();
            }
            mWakeLock = null;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE, WakeLockHelper.class.getName());
        // Not reference counted, so a single release frees it.
        mWakeLock.setReferenceCounted(false);
        if (washeld) {
            mWakeLock.acquire();
        }
    }
}
