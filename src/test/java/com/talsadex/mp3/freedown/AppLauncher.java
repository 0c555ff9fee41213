/*
 * Builds the activity through Robolectric, completes sign-in through AppHost, and lets the main
 * looper run briefly. It then draws the decor view into an ARGB bitmap written under target and
 * walks the view tree, printing each shown TextView. Native graphics mode makes the drawn pixels
 * real.
 */
package com.talsadex.mp3.freedown;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's launcher (build/start.sh), not a test: runs MainActivity, does the hidden
 * WebView's part of the sign-in, then saves the window as a PNG and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        // setup() runs the activity through create, start and resume and into its first layout, so
        // the decor view has a width and height for the bitmap.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.signIn(activity);
        // The condition is true at once, so this idles the main looper for a single 20 ms step,
        // letting work posted after sign-in run.
        AppHost.idleUntil("the screen", () -> true);

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("signed in; screen saved to " + png.getAbsolutePath());
        printTexts(window);
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor isn't visible, so hidden screens print
        // nothing.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
