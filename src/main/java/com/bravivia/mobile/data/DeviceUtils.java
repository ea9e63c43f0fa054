/*
 * Reports device memory figures from ActivityManager.MemoryInfo, Java runtime heap sizes, and a
 * CPU core count taken from /sys. Sizes are returned in whole mebibytes.
 */
package com.bravivia.mobile.data;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class DeviceUtils {

    /**
     * Holds 1,048,576. Integer division truncates, so 3,221,225,472 bytes reports as 3072 and
     * anything under one MiB reports as 0.
     */
    private static final long MB = 1024 * 1024;

    public static long getAvailableDeviceMemory(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // If the service is unavailable, mi keeps its defaults, so the result is 0, or false in
        // the low-memory check below.
        if (activityManager != null) {
            activityManager.getMemoryInfo(mi);
        }
        return (mi.availMem / MB);
    }

    public static long getTotalDeviceMemory(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            activityManager.getMemoryInfo(mi);
        }
        return (mi.totalMem / MB);
    }

    public static boolean isLowMemoryDevice(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            activityManager.getMemoryInfo(mi);
        }
        return mi.lowMemory;
    }

    public static long getMaxDalvikHeap() {
        return (Runtime.getRuntime().maxMemory() / MB);
    }

    /**
     * Used heap is the currently allocated heap minus its free part, both in bytes before the MiB
     * division.
     */
    public static long getDalvikUsedHeap() {
        return ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / MB);
    }

    public static long getDalvikHeapSize() {
        return (Runtime.getRuntime().totalMemory() / MB);
    }

    public static int getCPUCores() {
        return getNumCores();
    }

    private static int getNumCores() {
        //Private Class to display only CPU devices in the directory listing
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                //Check if filename is "cpu", followed by one or more digits
                return Pattern.matches("cpu[0-9]+", pathname.getName());
            }
        }

        // Counts entries named "cpu" followed by digits, so cpu0 to cpu7 gives 8. If the directory
        // cannot be listed, listFiles returns null, files.length throws, and the catch reports 1.
        try {
            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            //Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            return files.length;
        } catch (Exception e) {
            //Default to return 1 core
            return 1;
        }
    }
}
