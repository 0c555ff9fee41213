/*
 * Holds permission names as string constants. C2D_MESSAGE sits under this app's package name,
 * while INTERACT_ACROSS_USERS_FULL is a platform permission name.
 */
package com.talsadex.mp3.freedown;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.talsadex.mp3.freedown.permission.C2D_MESSAGE";
        public static final String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";
    }
}
