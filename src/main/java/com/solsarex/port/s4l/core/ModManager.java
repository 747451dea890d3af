package com.solsarex.port.s4l.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Installs the mods the user imports (ZIP or folder) into the app's external
 * files dir, under mods/<id>/.
 *
 * Mod roots inspected: "data_evo", "data_win32", "data" and "dlc" (only folders
 * that contain at least one of these root folders are mods of the game).
 *
 * The mod id derives from the file/folder name: re-import replaces it on disk
 * and keeps the on/off state in the preferences (keyed by the id).
 */
public final class ModManager {

    /** Roots que constituem um mod do Storm 4. */
    static final String[] ROOTS = {"data_evo", "data_win32", "data", "dlc"};

    /**
     * Declared but never read in this class.
     */
    static final boolean RUNTIME_READS_MODS = true;

    private static final String NO_ROOT =
            "a pasta data, data_win32, data_evo ou dlc: os mods do Storm 4 de PC vêm com uma delas";

    /** SharedPreferences key prefix: on/off state by mod id. */
    public static final String KEY_ON = "mod_on_";

    private ModManager() {}

    static File root(Context c) {
        return new File(c.getExternalFilesDir(null), "mods");
    }

    static File folder(Context c, String id) {
        return new File(root(c), id);
    }

    /** Canonical root folder name (case may vary across mods). */
    private static String rootName(String segment) {
        // Returns the spelling from ROOTS rather than the input, so "DATA_WIN32" in a mod is
        // stored on disk as "data_win32".
        for (String r : ROOTS) if (r.equalsIgnoreCase(segment)) return r;
        return null;
    }

    /**
     * Only direct children are checked, so roots nested deeper under dir do not count.
     */
    private static boolean hasRoot(File dir) {
        for (String r : ROOTS) if (new File(dir, r).isDirectory()) return true;
        return false;
    }

    /** A mod imported by the user. */
    public static final class Mod {
        public final String id;
        public final String name;
        public final String detail;

        Mod(String id, String name, String detail) {
            this.id = id;
            this.name = name;
            this.detail = detail;
        }
    }

    /** Lista os mods importados pelo usuário, já gravados no disco (ordem alfabética). */
    public static List<Mod> imported(Context c) {
        List<Mod> out = new ArrayList<>();
        // listFiles gives null when the mods folder does not exist yet, which yields an empty
        // list.
        File[] dirs = root(c).listFiles();
        if (dirs == null) return out;
        // File order is path order, so the list is sorted by folder id, not by the display name in
        // mod.json.
        Arrays.sort(dirs);
        for (File dir : dirs) {
            // Temporary import folders start with "." and never with "user_", so half-finished
            // imports are never listed.
            if (!dir.getName().startsWith("user_") || !hasRoot(dir)) continue;
            String name = dir.getName().substring("user_".length());
            int files = 0;
            try {
                // A missing or unreadable mod.json falls back to the folder name without a file
                // count.
                JSONObject meta = new JSONObject(readText(new File(dir, "mod.json")));
                name = meta.optString("name", name);
                files = meta.optInt("files", 0);
            } catch (Exception ignored) { }
            String detail = files > 0 ? "Imported by you: " + files + " files." : "Imported by you.";
            out.add(new Mod(dir.getName(), name, detail));
        }
        return out;
    }

    /** True if the mod still has files on disk. */
    static boolean ready(Context c, Mod m) {
        return hasRoot(folder(c, m.id));
    }

    /** True if the user has enabled the mod (off when not set). */
    public static boolean on(SharedPreferences prefs, Mod m) {
        return prefs.getBoolean(KEY_ON + m.id, false);
    }

    // -------------------------------------------------------------------
    // Import
    // -------------------------------------------------------------------

    private static String baseName(String raw) {
        // Only one trailing ".zip" is removed, in any case: "Pack.ZIP" becomes "Pack" and
        // "a.zip.zip" becomes "a.zip".
        if (raw == null || raw.isEmpty()) return "mod";
        return raw.replaceAll("(?i)\\.zip$", "");
    }

    static String idFor(String raw) {
        // For example, "My Mod (v2).zip" gives "user_My_Mod_v2_". Each run of other characters
        // becomes a single "_".
        String id = "user_" + baseName(raw).replaceAll("[^A-Za-z0-9._-]+", "_");
        // The 60-character cap includes the "user_" prefix, so at most 55 name characters are
        // kept.
        return id.length() > 60 ? id.substring(0, 60) : id;
    }

    /** Imports a mod from a user ZIP. Two passes: detects the prefix, then extracts. */
    static Mod importZip(Context c, Uri uri, String displayName) throws IOException {
        String prefix = null;
        int rootDepth = Integer.MAX_VALUE;
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(open(c, uri)))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                // Backslashes are normalised so that ZIPs built on Windows split into the same
                // segments.
                String[] parts = e.getName().replace('\\', '/').split("/");
                // The last segment of a file entry is its file name, so a file called "data" is
                // not taken as a root. Capping at rootDepth means only a shallower root can
                // replace the one already found.
                int limit = Math.min(parts.length - (e.isDirectory() ? 0 : 1), rootDepth);
                for (int i = 0; i < limit; i++) {
                    if (rootName(parts[i]) != null) {
                        rootDepth = i;
                        // For example, "MyMod/data_win32/a.cpk" gives depth 1 and prefix "MyMod/".
                        // A root at depth 0 gives the empty prefix.
                        prefix = i == 0 ? "" : String.join("/", Arrays.copyOf(parts, i)) + "/";
                        break;
                    }
                }
            }
        } catch (ZipException ex) {               // corrupted or malicious ZIP
            throw new IOException("ZIP is damaged or contains invalid paths");
        }
        if (prefix == null) {
            throw new IOException("ZIP has no data, data_win32, data_evo or dlc folder; " +
                    "PC Storm 4 mods contain one of these");
        }

        String id = idFor(displayName);
        // The leading "." keeps this folder out of imported(). Any leftover from an earlier failed
        // run is deleted first.
        File tmp = new File(root(c), "." + id + ".tmp");
        deleteRecursively(tmp);
        int files;
        // The ZIP is opened a second time because the first stream was consumed by the prefix
        // scan.
        try (InputStream in = open(c, uri)) {
            files = unzip(in, tmp, prefix);
        } catch (IOException ex) {
            deleteRecursively(tmp);
            throw ex;
        }
        // The display name keeps the original characters; only the id is sanitised.
        return finish(c, tmp, id, baseName(displayName), files);
    }

    /**
     * Importa um mod a partir de uma PASTA escolhida pelo usuário.
     * Aceita a pasta do mod (contendo data_win32/data_evo/data/dlc), uma pasta
     * que a contenha até dois níveis abaixo, ou diretamente uma dessas subpastas.
     */
    static Mod importFolder(Context c, File dir) throws IOException {
        // acha a "instância": a pasta que contém as subpastas data_win32 etc.
        File inst = findHolder(dir, 2);
        List<File> sources = new ArrayList<>();
        if (inst != null) {
            File[] kids = inst.listFiles();
            if (kids != null) for (File d : kids) {
                // Only root-named directories are copied. Loose files next to them are ignored.
                if (d.isDirectory() && rootName(d.getName()) != null) sources.add(d);
            }
        } else if (dir.isDirectory() && rootName(dir.getName()) != null) {
            sources.add(dir);                     // selecionou direto data_win32/
            // When a root is picked directly, its parent supplies the id and the name, and is used
            // for the game-folder check.
            inst = dir.getParentFile();
        }
        if (sources.isEmpty()) {
            throw new IOException("this folder has no data, data_win32, data_evo or dlc folder; " +
                    "PC Storm 4 mods contain one of these");
        }
        // Game installation folder selected by mistake: it holds the roots but it is NOT a mod.
        File[] instKids = inst == null ? null : inst.listFiles();
        if (instKids != null) for (File k : instKids) {
            // The game folder also contains the roots, so this file name is what tells the two
            // apart.
            if (k.getName().equalsIgnoreCase("NSUNS4.exe")) {
                throw new IOException("this is the game folder, not a mod folder");
            }
        }
        String id = idFor(inst != null && !inst.getName().isEmpty() ? inst.getName() : "mod");
        File tmp = new File(root(c), "." + id + ".tmp");
        deleteRecursively(tmp);
        int files = 0;
        try {
            for (File src : sources) {
                // The destination uses the canonical root name. Sources differing only in case,
                // such as "Data" and "data", end up merged into one folder.
                files += copyTree(src, new File(tmp, rootName(src.getName())));
            }
        } catch (IOException ex) {
            deleteRecursively(tmp);
            throw ex;
        }
        String name = inst != null && !inst.getName().isEmpty() ? inst.getName() : "mod";
        return finish(c, tmp, id, name, files);
    }

    /** Validates, writes mod.json and swaps the temporary folder by the definitive one. */
    private static Mod finish(Context c, File tmp, String id, String name, int files) throws IOException {
        // A mod whose roots hold only empty folders is rejected here, after its temp folder is
        // removed.
        if (files == 0) {
            deleteRecursively(tmp);
            throw new IOException("no files inside the mod folders");
        }
        JSONObject meta = new JSONObject();
        try {
            meta.put("name", name);
            meta.put("files", files);
        } catch (Exception ignored) { }
        // mod.json is written into tmp before the rename, so the final folder appears with its
        // metadata already in place.
        try (OutputStream os = new FileOutputStream(new File(tmp, "mod.json"))) {
            os.write(meta.toString().getBytes(StandardCharsets.UTF_8));
        }

        File dest = folder(c, id);
        // The old copy is removed first so the rename can replace it. The preference key depends
        // only on the id, so the on/off state carries over to the new copy.
        deleteRecursively(dest);
        if (!tmp.renameTo(dest)) {
            deleteRecursively(tmp);
            throw new IOException("could not save mod");
        }
        // This detail text matches the one imported() builds for the same count.
        return new Mod(id, name, "Imported by you: " + files + " files.");
    }

    /** Procura, até depth níveis, a pasta que contém os roots (a instância do mod). */
    private static File findHolder(File dir, int depth) {
        File[] kids = dir.listFiles();
        if (kids == null) return null;
        for (File k : kids) {
            // The folder's own children are checked before recursing, so the shallowest holder
            // wins.
            if (k.isDirectory() && rootName(k.getName()) != null) return dir;
        }
        // A depth of 2 checks dir, its children and its grandchildren as possible holders.
        if (depth <= 0) return null;
        // Subfolders are sorted so the same holder is chosen on every run when several siblings
        // qualify.
        Arrays.sort(kids);
        for (File k : kids) {
            if (k.isDirectory()) {
                File f = findHolder(k, depth - 1);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static InputStream open(Context c, Uri uri) throws IOException {
        InputStream in = c.getContentResolver().openInputStream(uri);
        // ContentResolver.openInputStream can return null, for example when the provider crashed.
        if (in == null) throw new IOException("could not open file");
        return in;
    }

    // -------------------------------------------------------------------
    // Remove
    // -------------------------------------------------------------------

    static void remove(Context c, Mod m) {
        // The on/off preference is left in place, so re-importing under the same id restores the
        // state.
        deleteRecursively(folder(c, m.id));
    }

    // -------------------------------------------------------------------
    // Wiring with the runtime
    // -------------------------------------------------------------------

    /**
     * Absolute folders of enabled mods that are materialized on disk,
     * separated by '|'.
     */
    public static String enabledFolders(Context c, SharedPreferences prefs) {
        // Returns an empty string when no mod qualifies. Paths are in the same id order as
        // imported().
        StringBuilder paths = new StringBuilder();
        for (Mod m : imported(c)) {
            if (on(prefs, m) && ready(c, m)) {
                paths.append(paths.length() == 0 ? "" : "|").append(folder(c, m.id).getAbsolutePath());
            }
        }
        return paths.toString();
    }

    // -------------------------------------------------------------------
    // Low-level: unzip, copy, disk
    // -------------------------------------------------------------------

    /** Extracts entries under prefix, accepting as root any ROOTS folder. */
    private static int unzip(InputStream in, File dest, String prefix) throws IOException {
        int count = 0;
        byte[] buf = new byte[64 * 1024];
        String destPath = dest.getCanonicalPath() + File.separator;
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in, 65536))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                String name = e.getName().replace('\\', '/');
                // Entries outside the prefix chosen in the first pass, including roots at other
                // depths, are skipped.
                if (!name.startsWith(prefix)) continue;
                String rel = name.substring(prefix.length());
                int slash = rel.indexOf('/');
                // slash > 0 requires a root segment followed by "/". A bare "data" entry or a
                // leading "/" yields no root.
                String root = slash > 0 ? rootName(rel.substring(0, slash)) : null;
                if (root == null) continue;       // file outside the mod roots
                // For example, with prefix "MyMod/", "MyMod/Data/x.cpk" becomes tmp/data/x.cpk.
                File out = new File(dest, root + rel.substring(slash));
                // Canonical paths resolve "..", so entries that would escape dest are refused. The
                // trailing separator on destPath keeps a sibling such as ".x.tmp2" from passing
                // the check.
                if (!out.getCanonicalPath().startsWith(destPath)) {
                    throw new IOException("invalid path in ZIP: " + name); // zip-slip
                }
                if (e.isDirectory()) {
                    out.mkdirs();
                } else {
                    File parent = out.getParentFile();
                    if (parent != null) parent.mkdirs();
                    try (OutputStream os = new FileOutputStream(out)) {
                        int r;
                        while ((r = zin.read(buf)) > 0) os.write(buf, 0, r);
                    }
                    // Only file entries are counted, so a ZIP with only directories ends with 0
                    // and finish() rejects it.
                    count++;
                }
            }
        }
        return count;
    }

    /** Copia recursivamente src para dst; retorna o número de arquivos copiados. */
    private static int copyTree(File src, File dst) throws IOException {
        File[] kids = src.listFiles();
        // If src is not a readable directory, nothing is created and it counts as zero files.
        if (kids == null) return 0;
        dst.mkdirs();
        int count = 0;
        byte[] buf = new byte[64 * 1024];
        for (File k : kids) {
            File out = new File(dst, k.getName());
            if (k.isDirectory()) {
                count += copyTree(k, out);
            } else {
                try (InputStream is = new FileInputStream(k);
                        OutputStream os = new FileOutputStream(out)) {
                    int r;
                    while ((r = is.read(buf)) > 0) os.write(buf, 0, r);
                }
                count++;
            }
        }
        return count;
    }

    static String readText(File f) throws IOException {
        try (InputStream is = new FileInputStream(f)) {
            // The size is taken from length() up front. A short read stops early and decodes only
            // the bytes actually read.
            byte[] data = new byte[(int) f.length()];
            int read = 0;
            while (read < data.length) {
                int r = is.read(data, read, data.length - read);
                if (r <= 0) break;
                read += r;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        }
    }

    /** Apaga arquivo ou pasta em bruto (inclusive as pastas .tmp abandonadas). */
    static void deleteRecursively(File f) {
        File[] kids = f.listFiles();
        // Works on plain files and on missing paths too, because listFiles is null for both.
        // Failed deletions are ignored.
        if (kids != null) for (File k : kids) deleteRecursively(k);
        f.delete();
    }
}
