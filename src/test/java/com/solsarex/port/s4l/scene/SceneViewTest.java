/*
 * Renders SceneView into bitmaps with native graphics, so the tests see real pixels, and steps
 * through its sections by sending D-pad key events to the launcher. The content description lists
 * the section name and the entry's names, one per line. Each D-pad step changes that text and the
 * drawn environment together.
 */
package com.solsarex.port.s4l.scene;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.solsarex.port.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneViewTest {

    @Test
    public void dpadWalksTheSectionsEachInItsOwnEnvironment() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ViewGroup content = launcher.findViewById(android.R.id.content);
        // The scene is expected as the first child of the first child of the content frame, so a
        // layout change moves it.
        SceneView scene = (SceneView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(0xFF1A1420, sky(scene));
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("sistema\nISSHIKI OTSUTSUKI\nMADARA UCHIHA\nJIRAIYA",
                scene.getContentDescription().toString());
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("driver\nKASHIN KOJI\nGAARA\nGAARA", scene.getContentDescription().toString());
        // The sand environment: its zenith above, its floor below, the entry's accent between.
        assertEquals(0xFF2B3F7A, sky(scene));
        assertEquals(0xFF2E1D12, pixel(scene, scene.getHeight() - 1));
        // The accent row is 60% of the height, rounded; for an 800 px view that is row 480.
        assertEquals(Cast.entry("driver").accent, pixel(scene, Math.round(scene.getHeight() * 0.6f)));
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Two lefts and then two rights return to "jogar", which shows the walk starts there.
        assertEquals("jogar", scene.section);
    }

    private static int sky(SceneView scene) {
        return pixel(scene, 0);
    }

    private static int pixel(SceneView scene, int y) {
        // Every call draws the whole view into a new ARGB_8888 bitmap and reads column 0 at row y.
        Bitmap bitmap = Bitmap.createBitmap(scene.getWidth(), scene.getHeight(), Bitmap.Config.ARGB_8888);
        scene.draw(new Canvas(bitmap));
        return bitmap.getPixel(0, y);
    }
}
