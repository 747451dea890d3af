/*
 * Drives ModsActivity and LauncherActivity in Robolectric through Screen, as a user would, and
 * checks the files ModManager leaves in app storage. A picked file is simulated by a content Uri
 * whose stream comes from the shadow content resolver, and a pick by tapping a button and then
 * feeding back a result for the activity that tap started. Later steps depend on earlier ones
 * within a test, for example an import must finish before its switch or Remove button can be
 * tapped.
 */
package com.solsarex.port.s4l.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.solsarex.port.LauncherActivity;
import com.solsarex.port.Screen;
import com.solsarex.port.Zips;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModsActivityTest {

    /**
     * A document-tree Uri prefix on the primary external volume. The path after it is
     * percent-encoded, for example "Mods%2FPack" for Mods/Pack, and the tests expect it to resolve
     * under the storage folder.
     */
    private static final String TREE = "content://com.android.externalstorage.documents/tree/primary%3A";
    private final Application app = RuntimeEnvironment.getApplication();
    private final File storage = Environment.getExternalStorageDirectory();

    private Uri document(String name, byte[] zip) {
        Uri uri = Uri.parse("content://com.example.documents/document/" + name);
        // The supplier makes a new stream on every open, so the same ZIP can be read more than
        // once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(zip));
        return uri;
    }

    private static void pick(ModsActivity mods, String button, Uri uri) {
        Screen.tap(mods, button);
        // getNextStartedActivity returns the intent that the tap started, and replying to it with
        // RESULT_OK and the Uri as data stands in for the user's choice.
        shadowOf(mods).receiveResult(shadowOf(mods).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(uri));
    }

    private File file(String path) throws IOException {
        File file = new File(storage, path);
        // Parent folders are created first, so any nested path works, and every file holds the
        // same three bytes.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }

    @Test
    public void importsOnlyTheRootsOfAZip() throws Exception {
        ModsActivity mods = Robolectric.setupActivity(ModsActivity.class);
        pick(mods, "Import ZIP", document("Pack.zip",
                Zips.zip("Pack/Data_Win32/a.cpk", "a", "Pack/readme.txt", "r")));
        Screen.until(mods, "Imported: Pack");
        // Only a.cpk counts: readme.txt lies outside the data_win32 root and is left out.
        Screen.view(mods, "Imported by you: 1 files.");
        // The mod's folder is named user_ plus the ZIP's top folder, and Data_Win32 is stored in
        // lower case.
        File mod = ModManager.folder(app, "user_Pack");
        assertTrue(new File(mod, "data_win32/a.cpk").isFile());
        assertFalse(new File(mod, "readme.txt").exists());
        pick(mods, "Import ZIP", document("Notes.zip", Zips.zip("notes/readme.txt", "r")));
        // A ZIP with no recognised root folder is refused with this message shown on the screen.
        Screen.until(mods, "ZIP has no data, data_win32, data_evo or dlc folder");
    }

    @Test
    public void refusesDamagedEmptyAndEscapingZips() throws Exception {
        byte[] damaged = Zips.zip("data/a.txt", "some text in the mod");
        // The scan looks for the data-descriptor signature P K 7 8. Byte i+4 is the first byte of
        // the CRC that follows it, and flipping one bit there makes the stored CRC disagree with
        // the data.
        for (int i = 0; i < damaged.length; i++) {   // the CRC in the entry's data descriptor
            if (damaged[i] == 'P' && damaged[i + 1] == 'K' && damaged[i + 2] == 7) damaged[i + 4] ^= 1;
        }
        refused(damaged, "ZIP is damaged or contains invalid paths");
        refused(Zips.zip("Mod/data/", ""), "no files inside the mod folders");
        refused(Zips.zip("data/../../evil.txt", "x"), "invalid path in ZIP: data/../../evil.txt");
        // A refused import must leave no mod behind.
        assertTrue(ModManager.imported(app).isEmpty());
    }

    private void refused(byte[] zip, String message) {
        try {
            // importZip is called directly, without the activity, so the exception's exact message
            // can be checked; any exception other than IOException fails the test.
            ModManager.importZip(app, document("Bad.zip", zip), "Bad.zip");
            fail("imported");
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void importsAFolderTwoLevelsDownOrARootButNotTheGame() throws Exception {
        // The data root sits two levels below the Mods folder picked later, and Game gets both a
        // data folder and the executable.
        file("Mods/Pack/Naruto Mod/data/x.cpk");
        file("Game/data/y.cpk");
        file("Game/NSUNS4.exe");
        ModsActivity mods = Robolectric.setupActivity(ModsActivity.class);
        pick(mods, "Import folder", Uri.parse(TREE + "Mods"));
        Screen.until(mods, "Imported: Naruto Mod");
        pick(mods, "Import folder", Uri.parse(TREE + "Game"));
        Screen.until(mods, "this is the game folder, not a mod folder");
        // Picking the data folder itself imports its parent "Naruto Mod" again; a count of 1 shows
        // that the re-import replaced the mod rather than adding a second.
        pick(mods, "Import folder", Uri.parse(TREE + "Mods%2FPack%2FNaruto%20Mod%2Fdata"));
        Screen.until(mods, "Imported: Naruto Mod");
        assertEquals(1, ModManager.imported(app).size());
    }

    @Test
    public void playHandsOnTheModsSwitchedOnUntilRemoved() throws Exception {
        // importFolder is given the mod's top folder, the parent of data or dlc.
        ModManager.importFolder(app, file("A/data/a.cpk").getParentFile().getParentFile());
        ModManager.importFolder(app, file("B/dlc/b.cpk").getParentFile().getParentFile());
        File game = file("Game/NSUNS4.exe").getParentFile();
        new File(game, "data").mkdirs();
        new File(game, "data_evo").mkdirs();
        // commit writes synchronously, so LauncherActivity finds the game folder when it starts.
        app.getSharedPreferences("naruto", 0).edit().putString("gameDirectory", game.getPath()).commit();
        ModsActivity mods = Robolectric.setupActivity(ModsActivity.class);
        // Tapping the entry "A" switches it on. B is never switched on, so only A's path may reach
        // PLAY.
        Screen.tap(mods, "A");
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        Screen.tap(launcher, "PLAY");
        assertEquals(ModManager.folder(app, "user_A").getAbsolutePath(),
                shadowOf(launcher).getNextStartedActivity().getStringExtra("mods"));
        Screen.tap(mods, "Remove A");
        assertFalse(Screen.texts(mods).contains("A"));
        Screen.tap(launcher, "PLAY");
        // Once A is removed and no mod is switched on, the mods extra is an empty string rather
        // than missing.
        assertEquals("", shadowOf(launcher).getNextStartedActivity().getStringExtra("mods"));
    }
}
