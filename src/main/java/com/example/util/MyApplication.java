/*
 * Application subclass that stores itself in a static field on creation, so getInstance returns it
 * afterwards and null before. onCreate reads the package's version code and name. Other methods
 * expose a title height, the current activity, a channel value from manifest meta-data, and memory
 * and disk figures. The memory class, heap limit and free disk space are measured once and kept in
 * fields where -1 means not yet measured.
 */
package com.example.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StatFs;

import java.io.File;

public class MyApplication extends Application {

    private static MyApplication instance;

    private int appVersionCode;
    private String appVersionName;
    private String packageName;
    private Activity currentActivity;

    private int titleHeight;
    public static boolean isCacheAll = false;
    public static boolean isCacheSearchKey = false;
    public static boolean isCacheItemList = false;

    public static boolean isCacheUrlList = false;
    public static boolean isCacheNew = false;

    private boolean shouldInvokeAppRecommend;

    private int totalMemory = -1;
    private long runtimeMemory = -1;
    private long availableSpace = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        packageName = getPackageName();
        try {
            appVersionCode = getPackageManager().getPackageInfo(
                    packageName, 0).versionCode;
            appVersionName = getPackageManager().getPackageInfo(packageName,
                    0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        shouldInvokeAppRecommend  = false;
    }

    /**
     * register entire title view height; zero is ignored
     * @param height
     */
    public void registerTitleHeight(int height) {
        // Zero is treated as not yet measured, so a zero height never overwrites an earlier value.
        if (height != 0) {
            titleHeight = height;
        }
    }

    /**
     * return entire title view height
     */
    public int getTitleHeight() {
        return titleHeight;
    }

    public boolean shouldInvokeAppRecommend() {
        return shouldInvokeAppRecommend;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public String getUId() {
        ApplicationInfo appInfo = null;
        String metaData = null;
        try {
            appInfo = getPackageManager().getApplicationInfo(
                    this.getPackageName(),PackageManager.GET_META_DATA);
            if (appInfo != null) {
                // String.valueOf turns a missing meta-data key into the text "null", not a null
                // reference; null is returned only when the lookup throws.
                metaData = String.valueOf(appInfo.metaData.get("UMENG_CHANNEL"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return metaData;
    }

    /**
     * 以MB为单位
     */
    public int getTotalMemoryAvailable() {
        if (totalMemory == -1) {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // The memory class is the per-app heap limit in megabytes, such as 256.
            totalMemory = activityManager.getMemoryClass();
        }
        PLog.d("total", "memory:" + totalMemory);
        return totalMemory;
    }

    /**
     * 以byte为单位
     * @return
     */
    public long getRuntimeMemory() {
        if (runtimeMemory == -1) {
            // maxMemory is the heap limit in bytes; 268435456 logs as 256MB.
            runtimeMemory = Runtime.getRuntime().maxMemory();
        }
        PLog.d("runtime_memory", runtimeMemory / 1024 / 1024 + "MB");
        return runtimeMemory;
    }

    public long getFreeMemory() {
        // Not cached, because freeMemory is the unused part of the currently allocated heap and
        // changes with every allocation and collection.
        long freeMemory = Runtime.getRuntime().freeMemory();
        PLog.d("free_memory", freeMemory / 1024 / 1024 + "MB");
        return freeMemory;
    }

    public int getMemoryAvailable() {
        return -1;
    }

    /**
     * 获取有效磁盘空间， 返回MB
     */
    @SuppressLint("NewApi")
    public long getAvailableSpace() {
        if (availableSpace == -1) {
            StatFs fs;
            long avSpace = 0;
            // Measures the volume that holds the volley folder under the external path; the figure
            // is taken once, so later changes in free space are not seen.
            fs = new StatFs(new File(FileUtil.getExternalPath(this), "volley").getPath());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                avSpace = fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
            } else {
                // Both factors are widened to long before multiplying, since 600000 blocks of 4096
                // bytes is 2457600000 bytes, past the int range.
                avSpace = (long)fs.getAvailableBlocks() * (long)fs.getBlockSize();
            }
            // Bytes to whole megabytes, truncating: 2457600000 gives 2343.
            availableSpace = avSpace / 1024 / 1024;
        }
        PLog.d("available_space", availableSpace + "MB");
        return availableSpace;
    }
}
