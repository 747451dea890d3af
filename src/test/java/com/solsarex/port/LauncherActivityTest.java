/*
 * Robolectric tests of LauncherActivity. They check the opening texts and actions, the Game folder
 * picker saving a path under the naruto preferences and reporting what is still missing, the
 * mapping from document tree URIs to file paths, and PLAY either listing the missing pieces in a
 * dialog or starting GameActivity with the folder. Folders are made under the emulated external
 * storage so that the primary tree URIs map onto real paths.
 */
package com.solsarex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private static final String TREE = "content://com.android.externalstorage.documents/tree/";

    @Test
    public void startsOnTheSceneAndTheActions() {
        List<String> texts = Screen.texts(Robolectric.setupActivity(LauncherActivity.class));
        // The first text has the section id on its first line and then one hero name per line.
        assertEquals("jogar\nKAWAKI\nNARUTO UZUMAKI\nSAKURA HARUNO", texts.get(0));
        assertTrue(texts.containsAll(List.of("PLAY", "Download game data", "Game folder", "Mods")));
    }

    @Test
    public void gameFolderIsSavedAndChecked() throws Exception {
        ActivityController<LauncherActivity> launcher =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        Screen.tap(launcher.get(), "Game folder");
        Intent picker = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        File folder = new File(Environment.getExternalStorageDirectory(), "Games/Storm 4");
        folder.mkdirs();
        new File(folder, "NSUNS4.exe").createNewFile();
        // primary%3AGames%2FStorm%204 decodes to primary:Games/Storm 4, the folder created above.
        shadowOf(launcher.get()).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse(TREE + "primary%3AGames%2FStorm%204")));
        // The folder status is checked again when the launcher resumes, so the pause and resume
        // bring the new folder into view.
        launcher.pause().resume();
        assertEquals(folder.getPath(), RuntimeEnvironment.getApplication()
                .getSharedPreferences("naruto", 0).getString("gameDirectory", null));
        Screen.view(launcher.get(), "Game folder: " + folder.getPath()
                + "\nMissing: the data folder, Evolution (the data_evo folder)");
        new File(folder, "data").mkdirs();
        new File(folder, "data_evo").mkdirs();
        launcher.pause().resume();
        // With the executable, data and data_evo all present, the status reads complete instead of
        // listing gaps.
        Screen.view(launcher.get(), "Game folder: " + folder.getPath() + " · complete");
    }

    @Test
    public void treeUrisOfTheSdCardHaveAPathAndOthersNone() {
        // A non-primary volume id maps to /storage/<id>/<path>, and primary with an empty path
        // maps to the external storage root.
        assertEquals("/storage/1A2B-3C4D/Games",
                LauncherActivity.treeUriToPath(Uri.parse(TREE + "1A2B-3C4D%3AGames")));
        assertEquals(Environment.getExternalStorageDirectory().getPath(),
                LauncherActivity.treeUriToPath(Uri.parse(TREE + "primary%3A")));
        // Trees from other providers, such as the downloads provider, have no file path and map to
        // null.
        assertNull(LauncherActivity.treeUriToPath(Uri.parse(
                "content://com.android.providers.downloads.documents/tree/downloads")));
    }

    @Test
    public void playHandsTheCompleteFolderToTheRuntimeOrSaysWhatIsMissing() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Storm 4");
        new File(folder, "data").mkdirs();
        RuntimeEnvironment.getApplication().getSharedPreferences("naruto", 0).edit()
                .putString("gameDirectory", folder.getPath()).commit();
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        Screen.tap(launcher, "PLAY");
        assertEquals("The game folder is missing: NSUNS4.exe, Evolution (the data_evo folder).",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(launcher).getNextStartedActivity());
        new File(folder, "NSUNS4.exe").createNewFile();
        new File(folder, "data_evo").mkdirs();
        Screen.tap(launcher, "PLAY");
        Intent play = shadowOf(launcher).getNextStartedActivity();
        // The game folder is passed to GameActivity in the gameDirectory extra.
        assertEquals(folder.getPath(), play.getStringExtra("gameDirectory"));
        GameActivity game = Robolectric.buildActivity(GameActivity.class, play).setup().get();
        Screen.view(game, "Game runtime stand-in\n\nGame folder: " + folder.getPath() + "\nMods: none");
    }
}
