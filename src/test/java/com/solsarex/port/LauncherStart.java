/*
 * Runs LauncherActivity under Robolectric with native graphics on a 720 × 400 dp landscape screen.
 * A MediaFireStandIn server serving target/mediafire and a ShadowHubStandIn run locally for as
 * long as the try block lasts, and their addresses reach the app through the mediafire.origin and
 * selo.service properties. The test prints every text on the screen, then draws the window's decor
 * view into a bitmap and saves it as target/launcher.png.
 */
package com.solsarex.port;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.MediaFireStandIn;
import standin.ShadowHubStandIn;

/**
 * The README's start command: LauncherActivity under Robolectric, with the stand-ins from stubs/
 * running on this machine. Prints the texts on its screen and writes target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w720dp-h400dp-land")
public class LauncherStart {

    @Test
    public void start() throws Exception {
        File files = new File("target/mediafire");
        // The folder is created first so the server has something to serve even on a fresh
        // checkout.
        files.mkdirs();
        try (MediaFireStandIn mediaFire = new MediaFireStandIn(files);
                ShadowHubStandIn hub = new ShadowHubStandIn()) {
            // Both properties are set before the activity is created, so it reaches the local
            // services from its first start.
            System.setProperty("mediafire.origin", mediaFire.origin());
            System.setProperty("selo.service", hub.url());
            LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
            // Idling the main looper runs the work the launcher posted, such as focus requests,
            // before its texts are read and the screen is drawn.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("---- LauncherActivity ----");
            for (String text : Screen.texts(launcher)) System.out.println(text);
            View screen = launcher.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, in 32-bit ARGB so the translucent
            // colours keep their alpha.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                    Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
                // PNG is lossless, so the quality of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("---- screen written to target/launcher.png ----");
        }
    }
}
