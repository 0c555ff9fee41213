package com.google.android.gms.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.android.gms.internal.zzbed;

public final class zzc {

    /**
     * Flag 128 is PackageManager.GET_META_DATA, so the result carries applicationInfo.metaData for
     * zzz to read. Returns null if the package is not installed.
     */
    @Nullable
    private static PackageInfo zzaa(Context context, String packageName) {
        try {
            return zzbed.zzcr(context).getPackageInfo(packageName, 128);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean zzab(Context context, String packageName) {
        "com.google.android.gms".equals(packageName);
        int flags;
        try {
            flags = zzbed.zzcr(context).getApplicationInfo(packageName, 0).flags;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        // Tests bit 1 << 21 of the application flags. An unknown package gives false rather than
        // throwing.
        return (flags & 2097152) != 0;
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
        int i;
        if (bundle != null) {
            i = bundle.getInt("com.google.android.gms.version", -1);
            return i;
        }
        i = -1;
        return i;
    }
}
