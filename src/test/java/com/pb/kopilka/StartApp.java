/*
 * Runs the app inside Robolectric for a look at its first screen. It starts the replacement server
 * and prints its URL, then launches the launcher activity. The window is measured and laid out at
 * a fixed 480 by 800 pixels. It then prints the visible texts that AppRun.texts collects and draws
 * the window into target/screen.png. Native graphics mode is what makes the drawing produce real
 * pixels.
 */
package com.pb.kopilka;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The README's start command: Robolectric as the app's host. It starts the replacement server,
 * launches the launcher activity, prints the screen's visible texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @BeforeClass
    public static void startServer() {
        System.out.println("Replacement server: " + AppRun.server().url());
    }

    @Test
    public void start() throws Exception {
        Activity activity = AppRun.launch();
        // Pending main-thread work is run first, so the screen is filled in before it is measured.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("Screen of " + activity.getClass().getName() + ":");
        for (String text : AppRun.texts(root, new ArrayList<>())) {
            System.out.println("  " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist, or opening the file throws and the test fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }
}
