// Stand-in for Google Play services' internal zzbed (no registry serves it): zzc reads package
// info through what zzcr returns, here the context's own PackageManager.
package com.google.android.gms.internal;

import android.content.Context;
import android.content.pm.PackageManager;

public class zzbed {
    public static PackageManager zzcr(Context context) {
        return context.getPackageManager();
    }
}
