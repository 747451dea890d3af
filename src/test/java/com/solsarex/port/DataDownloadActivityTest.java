/*
 * Robolectric tests that drive DataDownloadActivity through its screens against a local
 * MediaFireStandIn server, whose address reaches the app through the mediafire.origin system
 * property. Every test starts from a temporary game folder holding the executable and the data
 * folder, recorded under the naruto preferences, with a one-megabyte zip of random bytes served as
 * the EVO file. The server's holdAt, release(), cutAt and ranges let a test stop the transfer at a
 * byte count, drop the connection, and check the Range headers the app sent. The Screen helpers
 * tap views by their label and wait until a given text appears.
 */
package com.solsarex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.MediaFireStandIn;
import standin.ShadowHubStandIn;

@RunWith(RobolectricTestRunner.class)
public class DataDownloadActivityTest {

    /**
     * EVO is both the name of the served zip and the name of the partial file under _baixando.
     */
    static final String EVO = "STORM-4-EVOLUTION-1.11b-MOD.zip";
    static final String KEY = "ush5mj7vlzet96n";
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * part is the path where the partial download is expected to grow: game/_baixando/EVO.
     */
    private File game, served, part;
    private MediaFireStandIn mediaFire;

    @Before
    public void setUp() throws IOException {
        game = temp.newFolder("game");
        new File(game, "NSUNS4.exe").createNewFile();
        new File(game, "data").mkdirs();
        part = new File(game, "_baixando/" + EVO);
        served = temp.newFolder("served");
        byte[] noise = new byte[1_000_000];
        // The seed of 4 gives the same bytes on every run, and random bytes do not shrink under
        // compression, so the zip stays near 1,000,000 bytes and the 100,000 and 200,000 offsets
        // fall inside the transfer.
        new Random(4).nextBytes(noise);
        Files.write(new File(served, EVO).toPath(), Zips.zip("data_evo/evo.bin", noise));
        // commit() writes synchronously, so the folder is already saved when the activity reads it
        // on creation.
        prefs("naruto").edit().putString("gameDirectory", game.getPath()).commit();
        serve();
    }

    @After
    public void tearDown() {
        // The server is closed and the property cleared after each test, so the next setUp starts
        // a fresh server and other test classes do not see an old origin.
        mediaFire.close();
        System.clearProperty("mediafire.origin");
    }

    private void serve(String... verification) throws IOException {
        // serve() can be called again from a test; the server started in setUp is closed before
        // its replacement takes the property.
        if (mediaFire != null) mediaFire.close();
        // File names passed in verification make the server ask for the verification page for
        // those files, as verificationPageSessionResumesTheItem does with EVO.
        mediaFire = new MediaFireStandIn(served, verification);
        System.setProperty("mediafire.origin", mediaFire.origin());
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, 0);
    }

    /** Starts "Evolution only" with the stand-in holding the file after its first 100 kB. */
    private DataDownloadActivity heldDownload() throws InterruptedException {
        mediaFire.holdAt = 100_000;
        DataDownloadActivity screen = Robolectric.setupActivity(DataDownloadActivity.class);
        Screen.tap(screen, "EVOLUTION ONLY");
        // Polls for up to 400 × 25 ms, about 10 seconds; the assert that follows checks that the
        // transfer stopped at exactly 100,000 bytes.
        for (int i = 0; i < 400 && part.length() < 100_000; i++) Thread.sleep(25);
        assertEquals(100_000, part.length());
        return screen;
    }

    @Test
    public void withoutFileAccessAsksAndContinuesOnceGranted() throws Exception {
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        int uid = app.getApplicationInfo().uid;
        // MODE_ERRORED for MANAGE_EXTERNAL_STORAGE makes the screen see no all-files access, so it
        // offers Allow instead of the packages.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        ActivityController<DataDownloadActivity> screen =
                Robolectric.buildActivity(DataDownloadActivity.class).setup();
        Screen.tap(screen.get(), "Allow");
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(screen.get()).getNextStartedActivity().getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // The screen checks access again when it resumes; once the mode is MODE_ALLOWED it moves
        // on to the package choice.
        screen.pause().resume();
        Screen.until(screen.get(), "LITE + EVOLUTION");
    }

    @Test
    public void evolutionOnlyDownloadsVerifiesAndInstalls() throws Exception {
        DataDownloadActivity screen = Robolectric.setupActivity(DataDownloadActivity.class);
        Screen.tap(screen, "EVOLUTION ONLY");
        Screen.until(screen, "Data ready");
        assertTrue(Screen.texts(screen).contains("Data downloaded and verified. Tap PLAY in the launcher."));
        assertEquals(1_000_000, new File(game, "data_evo/evo.bin").length());
        assertTrue(LauncherActivity.isGameDirectory(game.getPath()));
        assertTrue(prefs("s4dados").getBoolean("pronto_evo_mod", false));
        assertFalse(new File(game, "_baixando").exists());
    }

    @Test
    public void pauseKeepsTheDataAndContinueResumes() throws Exception {
        DataDownloadActivity screen = heldDownload();
        Screen.tap(screen, "Pause");
        // The pause is tapped while the server holds the transfer; releasing it lets the worker
        // notice the pause and stop.
        mediaFire.release();
        Screen.until(screen, "Download paused");
        long kept = part.length();
        assertTrue(kept < new File(served, EVO).length());
        Screen.tap(screen, "Continue");
        Screen.until(screen, "Data ready");
        // The first request carried no Range, shown as an empty string, and the second asks for
        // exactly the bytes kept on disk.
        assertEquals(Arrays.asList("", "bytes=" + kept + "-"), mediaFire.ranges);
    }

    @Test
    public void backPausesAndReopeningResumes() throws Exception {
        DataDownloadActivity first = heldDownload();
        // Back asks for confirmation; once confirmed, the screen finishes.
        first.onBackPressed();
        Screen.confirm();
        assertTrue(first.isFinishing());
        // Reopened before the held worker has seen the pause: the new screen waits for it.
        DataDownloadActivity reopened = Robolectric.setupActivity(DataDownloadActivity.class);
        mediaFire.release();
        // Waits, for at most 400 rounds of 25 ms, until the first screen has cleared
        // FLAG_KEEP_SCREEN_ON, idling the main looper each round so the work it posts can run.
        for (int i = 0; i < 400 && (first.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Read only after the first worker has stopped, so this is the offset the reopened screen
        // has to resume from.
        long kept = part.length();
        // Runs main-looper tasks delayed by up to one second, which lets the reopened screen act
        // once the first worker is done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Screen.until(reopened, "Data ready");
        assertEquals(Arrays.asList("", "bytes=" + kept + "-"), mediaFire.ranges);
    }

    @Test
    public void aDroppedConnectionIsRetriedFromWhereItStopped() throws Exception {
        // The server drops the connection after 200,000 bytes, and the app is expected to resume
        // with bytes=200000- without any tap.
        mediaFire.cutAt = 200_000;
        DataDownloadActivity screen = Robolectric.setupActivity(DataDownloadActivity.class);
        Screen.tap(screen, "EVOLUTION ONLY");
        Screen.until(screen, "Data ready");
        assertEquals(Arrays.asList("", "bytes=200000-"), mediaFire.ranges);
    }

    @Test
    public void verificationPageSessionResumesTheItem() throws Exception {
        serve(EVO);
        DataDownloadActivity screen = Robolectric.setupActivity(DataDownloadActivity.class);
        Screen.tap(screen, "EVOLUTION ONLY");
        Screen.until(screen, "MediaFire verification");
        Screen.tap(screen, "Open page");
        Intent open = shadowOf(screen).getNextStartedActivity();
        DataMediaFireActivity verification =
                Robolectric.buildActivity(DataMediaFireActivity.class, open).setup().get();
        // The verification screen's WebView is the first child of its content view.
        WebView web = (WebView) ((ViewGroup) verification.findViewById(android.R.id.content)).getChildAt(0);
        // The page URL is built from the server origin, KEY and EVO, and the verification screen
        // must load exactly that URL.
        String page = mediaFire.origin() + "/file_premium/" + KEY + "/" + EVO + "/file";
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // The person passes the page's verification, which sets its cookie, then taps Download.
        HttpURLConnection step = (HttpURLConnection)
                new URL(mediaFire.origin() + "/verify/" + KEY + "/" + EVO).openConnection();
        // Redirects are turned off so that Set-Cookie is read from this response itself, not from
        // wherever it redirects.
        step.setInstanceFollowRedirects(false);
        CookieManager.getInstance().setCookie(page, step.getHeaderField("Set-Cookie"));
        // Calling the WebView's download listener acts as the page's download starting; the
        // verification screen then finishes and returns the session.
        shadowOf(web).getDownloadListener().onDownloadStart(mediaFire.origin() + "/download/" + KEY
                + "/" + EVO, "Mozilla/5.0", "attachment", "application/zip", 0);
        assertTrue(verification.isFinishing());
        Intent session = shadowOf(verification).getResultIntent();
        // The returned cookie must carry the value the verify step set, mf_human=KEY.
        assertTrue(session.getStringExtra("cookie").contains("mf_human=" + KEY));
        // Handing the result back to the download screen lets it retry the item with that session
        // until the data is ready.
        shadowOf(screen).receiveResult(open, Activity.RESULT_OK, session);
        Screen.until(screen, "Data ready");
    }

    @Test
    public void readyScreenClosesDownloadsAgainOrChangesPackage() throws Exception {
        new File(game, "data_evo").mkdirs();
        // The data_evo folder together with pacote=evo_mod and pronto_evo_mod=true marks the
        // package as installed, so the screen opens on its ready state.
        prefs("s4dados").edit().putString("pacote", "evo_mod").putBoolean("pronto_evo_mod", true).commit();
        DataDownloadActivity ready = Robolectric.setupActivity(DataDownloadActivity.class);
        Screen.until(ready, "Data already downloaded");
        Screen.tap(ready, "Close");
        assertTrue(ready.isFinishing());
        // Each setupActivity makes a new screen, while the saved preferences carry over between
        // them.
        ready = Robolectric.setupActivity(DataDownloadActivity.class);
        Screen.tap(ready, "Download again");
        Screen.until(ready, "Data ready");
        ready = Robolectric.setupActivity(DataDownloadActivity.class);
        Screen.tap(ready, "Change package");
        Screen.until(ready, "LITE + EVOLUTION");
        // Change package removes the saved pacote, which sends the screen back to the package
        // choice.
        assertNull(prefs("s4dados").getString("pacote", null));
    }

    @Test
    public void aPickedFolderWithoutTheBaseGameIsRefused() throws Exception {
        // The folder sits under external storage so that the tree URI primary%3AGames%2FStorm4,
        // that is primary:Games/Storm4, maps onto it.
        File picked = new File(Environment.getExternalStorageDirectory(), "Games/Storm4");
        picked.mkdirs();
        prefs("naruto").edit().putString("gameDirectory", picked.getPath()).commit();
        DataDownloadActivity screen = Robolectric.setupActivity(DataDownloadActivity.class);
        // While the saved folder lacks the base-game files, the package buttons are not offered.
        assertFalse(Screen.texts(screen).toString().contains("EVOLUTION ONLY"));
        Screen.tap(screen, "ALREADY HAVE STORM 4");
        Screen.confirm();
        Intent picker = shadowOf(screen).getNextStartedActivity();
        Intent result = new Intent().setData(Uri.parse(
                "content://com.android.externalstorage.documents/tree/primary%3AGames%2FStorm4"));
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, result);
        assertEquals("This folder does not contain PC Storm 4. Select the folder containing NSUNS4.exe "
                + "and the data folder.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        new File(picked, "NSUNS4.exe").createNewFile();
        new File(picked, "data").mkdirs();
        // The same picker result is delivered again after the executable and data folder exist;
        // this time it is accepted and the data installs into the picked folder.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, result);
        Screen.until(screen, "Data ready");
        assertTrue(new File(picked, "data_evo/evo.bin").isFile());
    }

    @Test
    public void theLinkAndTheLaunchersPackageOpenThisScreen() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("s4evodados://dados?c=ABCDEFGH"));
        // The s4evodados link must resolve to this activity through the package manager.
        assertEquals(DataDownloadActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Screen.until(Robolectric.buildActivity(DataDownloadActivity.class, link).setup().get(),
                "LITE + EVOLUTION");
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        Screen.tap(launcher, "Download game data");
        Intent handOff = shadowOf(launcher).getNextStartedActivity();
        // The launcher passes pacote=evo_mod, and the download screen started with that intent
        // goes straight to installing without a package tap.
        assertEquals("evo_mod", handOff.getStringExtra("pacote"));
        DataDownloadActivity screen =
                Robolectric.buildActivity(DataDownloadActivity.class, handOff).setup().get();
        Screen.until(screen, "Data ready");
    }

    @Test
    public void seloIsRefusedByTheLicenceServiceAndSaysWhenUnreachable() throws Exception {
        try (ShadowHubStandIn hub = new ShadowHubStandIn()) {
            System.setProperty("selo.service", hub.url());
            // While the ShadowHubStandIn service answers, a refusal gives an empty ticket and
            // lastDenial() holds the service's REASON.
            assertEquals("", Selo.onlineTicket(app, "storm4evo"));
            assertEquals(ShadowHubStandIn.REASON, Selo.lastDenial());
        }
        // Once the hub is closed the service cannot be reached, and onlineTicket returns null
        // instead of an empty string.
        assertNull(Selo.onlineTicket(app, "storm4evo"));
        System.clearProperty("selo.service");
    }
}
