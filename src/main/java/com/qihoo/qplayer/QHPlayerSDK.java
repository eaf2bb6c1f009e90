/*
 * Lazily creates one process-wide SDK object using double-checked locking on a volatile field.
 * Construction loads the ffmpeg, util and player native libraries only when CpuUtils reports
 * support, calling initLibFfmpeg after the util library and before the player library. init
 * records the key, the app's files directory and its version name for the getters; before init
 * they return empty strings.
 */
package com.qihoo.qplayer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class QHPlayerSDK {

    private volatile static QHPlayerSDK instance;
    private String mFilePath = "";
    private String mPrivateKey = "";
    private String mVersionName = "";

    public static QHPlayerSDK getInstance() {
        if (instance == null) {
            synchronized (QHPlayerSDK.class) {
                // The second check inside the lock keeps two threads that both saw null from
                // creating two instances and loading the libraries twice.
                if (instance == null) {
                    instance = new QHPlayerSDK();
                }
            }
        }
        return instance;
    }

    private QHPlayerSDK(){
        if (CpuUtils.isSupport()) {
            NativeLibLoader.load("ffmpeg-armeabi");
            NativeLibLoader.load("qutil-armeabi");
            QUtils.initLibFfmpeg();
            NativeLibLoader.load("qplayer-armeabi");
        }
    }

    public void init(Context context,String key){
        mPrivateKey = key;
        mFilePath = context.getFilesDir().toString();
        mVersionName = getAppVersionName(context);
        if(TextUtils.isEmpty(mVersionName)){
            // Falls back to "1" when the package has no version name or the lookup failed.
            mVersionName = "1";
        }
    }

    public String getFilePath(){
        return mFilePath;
    }

    public String getPrivateKey(){
        return mPrivateKey;
    }

    public String getVersionName() {
        return mVersionName;
    }

    //获取当前App版本号
    private String getAppVersionName(Context context) {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {
        }
        return versionName;
    }

}
