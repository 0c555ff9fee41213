package com.google.android.gms.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.android.gms.internal.zzbed;

public final class zzc {

    /**
     * GET_META_DATA makes the result carry applicationInfo.metaData for zzz to read. Returns null
     * if the package is not installed.
     */
    @Nullable
    private static PackageInfo zzaa(Context context, String packageName) {
        try {
            return zzbed.zzcr(context).getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean zzab(Context context, String packageName) {
        int flags;
        try {
            flags = zzbed.zzcr(context).getApplicationInfo(packageName, 0).flags;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        // Tests FLAG_STOPPED of the application flags. An unknown package gives false rather than
        // throwing.
        return (flags & ApplicationInfo.FLAG_STOPPED) != 0;
    }

    /**
     * Returns -1 when the package is missing, has no applicationInfo or metaData, or lacks the
     * version key.
     */
    public static int zzz(Context context, String str) {
        PackageInfo packageInfo = zzaa(context, str);
        if (packageInfo == null || packageInfo.applicationInfo == null) {
            return -1;
        }
        Bundle bundle = packageInfo.applicationInfo.metaData;
        if (bundle != null) {
            return bundle.getInt("com.google.android.gms.version", -1);
        }
        return -1;
    }
}
