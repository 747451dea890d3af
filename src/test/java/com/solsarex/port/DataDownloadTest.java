/*
 * Plain JUnit tests of DataDownload with no activity: how catalogue sizes become byte counts, and
 * what run() does with a .cpk file, a zip whose entry climbs out of the game folder, and an HTML
 * page saved under a zip name. item() builds every catalogue entry with the same fixed fields and
 * a file_premium URL on DataDownload.MEDIAFIRE. QUIET ignores progress and never cancels, so each
 * run goes to the end or throws.
 */
package com.solsarex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.MediaFireStandIn;

public class DataDownloadTest {

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private static DataDownload.Item item(String name, String size) {
        return new DataDownload.Item(1, name, "", size,
                DataDownload.MEDIAFIRE + "/file_premium/k3y/" + name + "/file");
    }

    private static final DataDownload.Listener QUIET = new DataDownload.Listener() {
        public void update(int index, int total, String phase, DataDownload.Item item, long done, long all) {}

        public boolean cancelled() {
            return false;
        }
    };

    @Test
    public void catalogSizesHaveADecimalCommaAndBinaryGigabytes() {
        // The comma is the decimal mark and GB means 2^30 bytes: 3.23 × 1,073,741,824 ≈
        // 3,468,186,091.5, rounded to 3,468,186,092.
        assertEquals(Math.round(3.23 * (1L << 30)), item("a.zip", "3,23 GB").bytes());
        assertEquals(0, item("a.zip", "").bytes());
    }

    @Test
    public void moviesGoToMovieAndBadZipsAreRefused() throws Exception {
        File served = temp.newFolder("served"), game = temp.newFolder("game");
        Files.write(new File(served, "movie2.cpk").toPath(), new byte[5000]);
        Files.write(new File(served, "escape.zip").toPath(), Zips.zip("../outside.txt", "x"));
        Files.write(new File(served, "page.zip").toPath(),
                "<html>error</html>".getBytes(StandardCharsets.UTF_8));
        // The engine installs into game and keeps its partial files in game/_baixando.
        DataDownload engine = new DataDownload(game, new File(game, "_baixando"));
        try (MediaFireStandIn mediaFire = new MediaFireStandIn(served)) {
            // Points the engine at the local server for the whole try block; finally clears it
            // even if an assert fails.
            System.setProperty("mediafire.origin", mediaFire.origin());
            List<DataDownload.Item> movie = List.of(item("movie2.cpk", "10,89 GB"));
            engine.run(movie, QUIET);
            // A .cpk item is not unpacked: it lands in movie/ under the game folder with all 5000
            // bytes.
            assertEquals(5000, new File(game, "movie/movie2.cpk").length());
            // Once installed, the item no longer counts as remaining.
            assertTrue(engine.remaining(movie).isEmpty());
            refused(engine, "escape.zip", "Invalid path in escape.zip: ../outside.txt");
            // The entry ../outside.txt would resolve to the temp root, one level above game, so
            // nothing may appear there.
            assertFalse(new File(temp.getRoot(), "outside.txt").exists());
            refused(engine, "page.zip", "page.zip is damaged (no entries). Download it again.");
            // The damaged partial file is deleted instead of being kept for a resume.
            assertFalse(new File(game, "_baixando/page.zip").exists());
        } finally {
            System.clearProperty("mediafire.origin");
        }
    }

    /**
     * Expects run() to throw an IOException with exactly this message; returning normally fails
     * the test.
     */
    private static void refused(DataDownload engine, String name, String message) {
        try {
            engine.run(List.of(item(name, "1 GB")), QUIET);
            fail(name + " was installed");
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
