/*
 * Runs the launcher's game-data download screen. onCreate reads the stored package, pass and game
 * folder, then decide picks the screen: file-access request, package choice, already-ready, or a
 * download run. startRun does its work on a background thread: it loads the file list through
 * post, checks free space and hands the list to a DataDownload engine. Every screen change from
 * that thread is posted to the main-thread handler. The static running flag allows only one run at
 * a time, even across instances of this activity. A browser-verification round trip through
 * onActivityResult stores a session on the engine and restarts the run.
 */
package com.solsarex.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solsarex.port.s4l.ui.DataTheme;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Baixar dados do jogo pelo LAUNCHER: escolhe o pacote, baixa cada arquivo e instala
 * na pasta do jogo.
 *
 * Prontidão fica SÓ no celular (prefs "pronto_<pacote>" + o jogo na pasta).
 */
public final class DataDownloadActivity extends Activity {

    static final String BASE = "https://storm4-data.example";
    /**
     * Preferences shared with the launcher; gameDirectory is read and written here, and the same
     * string is used as the log tag in startRun.
     */
    private static final String LAUNCHER_PREFS = "naruto";
    /**
     * Local preferences holding the keys pacote, passe and pronto_<pacote>.
     */
    private static final String PREFS = "s4dados";
    /**
     * Request codes let onActivityResult tell the verification page result (77) from the folder
     * picker result (78).
     */
    private static final int REQUEST_BROWSER = 77;
    private static final int REQUEST_STORM4 = 78;
    /**
     * Static, so a worker left behind by a closed instance still blocks a new run; set in startRun
     * and cleared in finishRun.
     */
    private static volatile boolean running;

    private static final String SEM_SELO = "Esta cópia não tem o selo do Shadow Hub. O "
            + "download dos dados dentro do app só funciona na cópia baixada pelo app Shadow Hub.";

    /**
     * Worker threads post every screen change through this handler, because views may only be
     * touched on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    private SharedPreferences launcherPrefs;
    private String pacote;
    /**
     * Stored pass token, kept only if validPasse accepts it; otherwise null until useCode gets a
     * new one.
     */
    private String passe;
    /**
     * File list from parseItems; null or empty makes startRun fetch it again.
     */
    private List<DataDownload.Item> items;
    /**
     * Folder that receives the files; the staging subfolder _baixando lives under it and is
     * removed after a successful run.
     */
    private File root;
    /**
     * Code taken from the deep link; decide clears it once a package is set.
     */
    private String pendingCode;
    /**
     * Read by the engine through the listener's cancelled(); set by Pause, the exit dialog and
     * onDestroy.
     */
    private volatile boolean cancel;
    private EditText codeField;
    /**
     * Running index passed to DataTheme.button for each new button; reset clears it so the first
     * button on each screen gets index 0.
     */
    private int buttons;
    /**
     * Kept so onConfigurationChanged can resize the column without rebuilding the screen.
     */
    private FrameLayout.LayoutParams column;
    private LinearLayout content;
    /**
     * Non-null only while the working screen is shown; the progress callback checks them before
     * writing.
     */
    private TextView status, detail;
    private DataTheme.InkProgress bar;
    /**
     * Item whose download needs page verification; onActivityResult files the returned session
     * under its name.
     */
    private DataDownload.Item browserItem;
    /**
     * Set when the system settings for file access are opened, so onResume knows to resume.
     */
    private boolean permissionAsked;
    /**
     * Kept across runs because it holds the verification sessions; cleared on package change and
     * after a successful run.
     */
    private DataDownload engine;

    /**
     * Caps the column at 560 dp. Example: a 1080 px wide screen at density 2.625 gives dp(560) =
     * 1470, so the width is 1080; a 2560 px screen at density 2 is capped at 1120.
     */
    private int columnWidth() {
        return Math.min(getResources().getDisplayMetrics().widthPixels, dp(560));
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Both are null only if onCreate has not yet built the layout.
        if (column != null && content != null) {
            column.width = columnWidth();
            content.setLayoutParams(column);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        launcherPrefs = getSharedPreferences(LAUNCHER_PREFS, MODE_PRIVATE);
        pacote = prefs.getString("pacote", null);
        // Reads the pass twice from prefs; an expired or malformed token becomes null here, so a
        // new code must be entered.
        passe = validPasse(prefs.getString("passe", null)) ? prefs.getString("passe", null) : null;
        String dir = launcherPrefs.getString("gameDirectory", null);
        // An empty or missing launcher setting falls back to a fixed folder at the root of
        // external storage.
        root = dir != null && !dir.isEmpty() ? new File(dir)
                : new File(Environment.getExternalStorageDirectory(), "NARUTO STORM 4 EVOLUTION");

        FrameLayout screen = new FrameLayout(this);
        screen.setBackgroundColor(0xFF0E0A0B);
        screen.addView(DataTheme.backdrop(this),
                new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(22), dp(30), dp(22), dp(30));
        // Width is fixed to the capped column and centred, so wide screens get side margins.
        column = new FrameLayout.LayoutParams(columnWidth(),
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        scroll.addView(content, column);
        screen.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(screen);

        // The intent is handled before decide, so a package passed by the launcher is already set
        // when the first screen is chosen.
        handleIntent(getIntent());
        decide();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest deep link.
        setIntent(intent);
        handleIntent(intent);
        // A code arriving during a run leaves the working screen alone; decide would otherwise
        // replace it.
        if (!running && pendingCode != null) decide();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Voltou das Configurações com a permissão concedida? Continua sem o usuário ter
        // que apertar Baixar de novo.
        if (permissionAsked && Compat.hasFileAccess(this) && !running) {
            // Cleared first, so a later resume without a new request does not call decide again.
            permissionAsked = false;
            decide();
        }
    }

    @Override
    protected void onDestroy() {
        // Signals the worker to stop; the worker still finishes its current step and posts screens
        // that are skipped while the activity is finishing.
        cancel = true;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // During a run the user must confirm, because leaving pauses the transfer; without a run,
        // back closes normally.
        if (running) {
            new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                    .setTitle("Exit download?")
                    .setMessage("Downloaded data is kept. Reopen to resume.")
                    .setPositiveButton("Pause and exit", (dialog, which) -> {
                        // Cancel is set before finish so the worker stops instead of running on
                        // with no screen.
                        cancel = true;
                        finish();
                    })
                    .setNegativeButton("Keep downloading", null)
                    .show();
            return;
        }
        super.onBackPressed();
    }

    // ---- intent (deep link s4evodados:...?c=CODIGO) ----

    private void handleIntent(Intent intent) {
        // Only the s4evodados scheme is accepted; an empty c parameter is ignored, so an earlier
        // code is kept.
        Uri data = intent == null ? null : intent.getData();
        if (data != null && "s4evodados".equals(data.getScheme())) {
            String c = data.getQueryParameter("c");
            if (c != null && !c.isEmpty()) pendingCode = c;
        }
        // launcher repassou o pacote
        if (intent != null && intent.getStringExtra("pacote") != null && pacote == null) {
            pacote = intent.getStringExtra("pacote");
            prefs.edit().putString("pacote", pacote).apply();
        }
    }

    // ---- UI base ----

    private void reset(String title) {
        // Dropping the old view references lets the progress callback detect that the working
        // screen is gone.
        content.removeAllViews();
        detail = null;
        status = null;
        bar = null;
        codeField = null;
        buttons = 0;
        TextView brand = new TextView(this);
        brand.setText("NARUTO SHIPPUDEN");
        brand.setTextSize(12f);
        brand.setTextColor(0xFFE8731F);
        brand.setTypeface(DataTheme.condensedBold());
        brand.setLetterSpacing(0.32f);
        brand.setPadding(dp(4), 0, 0, 0);
        content.addView(brand);
        TextView subtitle = new TextView(this);
        subtitle.setText("ULTIMATE NINJA STORM 4 EVOLUTION");
        subtitle.setTextSize(11f);
        subtitle.setTextColor(0xFF9A8F80);
        subtitle.setTypeface(DataTheme.condensedBold());
        subtitle.setLetterSpacing(0.2f);
        subtitle.setPadding(dp(4), 0, 0, dp(10));
        content.addView(subtitle);
        content.addView(DataTheme.title(this, title, 27f));
        View gap = new View(this);
        content.addView(gap, new LinearLayout.LayoutParams(1, dp(8)));
    }

    private TextView paragraph(String text, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(15f);
        view.setTextColor(color);
        view.setTypeface(DataTheme.body());
        view.setShadowLayer(dp(3), 0f, dp(1), 0xCC000000);
        view.setLineSpacing(0f, 1.28f);
        view.setPadding(dp(4), dp(4), dp(4), dp(8));
        content.addView(view);
        return view;
    }

    private TextView button(String text, boolean primary, Runnable action) {
        TextView view = new TextView(this);
        view.setText(text);
        // buttons++ gives each button on the screen its position index.
        DataTheme.button(view, primary, buttons++);
        view.setOnClickListener(target -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(14);
        params.leftMargin = dp(4);
        params.rightMargin = dp(4);
        content.addView(view, params);
        return view;
    }

    // ---- telas ----

    private void showPermission() {
        reset("File access");
        paragraph("The launcher needs access to all files to install game data. "
                + "Tap Allow, enable access and return.", 0xFFC9C5BD);
        // permissionAsked makes onResume continue on its own after the user returns from settings.
        button("Allow", true, () -> {
            permissionAsked = true;
            Compat.requestFileAccess(this);
        });
        button("Back", false, this::finish);
    }

    private void showChoose() {
        reset("Download game data");
        paragraph("Choose a package. The launcher downloads, verifies and installs each file "
                + "into the game folder. Use Wi-Fi.", 0xFFC9C5BD);
        paragraph("Storm 4 data (Lite or Full) is downloaded first, followed by Evolution 1.11b.",
                0xFFC9C5BD);

        // Achou o Storm 4 PC no aparelho (ou na pasta do launcher)? Evolução direto por
        // cima dele, sem baixar nem instalar duplicado.
        File found = EvoData.hasBase(root.getPath())
                ? root : findStorm4();
        if (found != null) {
            paragraph("Storm 4 is already on this phone:\n" + found.getPath()
                    + "\n\nYou can download just Evolution into this folder without duplicating the base game.", 0xFFF4EEE2);
            // Offered only when an installed base was found, and it adopts that folder as the game
            // folder.
            button("EVOLUTION ONLY · 4.3 GB (requires Storm 4)",
                    true, () -> chooseModIn(found));
        }
        // The Lite package is the primary button only when no installed base was found.
        button("LITE + EVOLUTION · 17 GB (no story videos)", found == null, () -> choose("evo_lite"));
        // FULL leva os vídeos da história.
        button("FULL + EVOLUTION · 46 GB (all videos)", false, () -> choose("evo_full"));
        if (found == null) {
            // Shown only when the scan found nothing, so the user can point to a folder by hand.
            button("ALREADY HAVE STORM 4 · Evolution only (4.3 GB)", false, this::pickStorm4Folder);
        }
        button("Back", false, this::finish);
    }

    // Seleciona Evolução sobre um Storm 4 já instalado. A pasta vira o gameDirectory
    // (prefs do launcher).
    private void chooseModIn(File dir) {
        // root is set before choose so the mod run installs into the adopted folder.
        root = dir;
        launcherPrefs.edit().putString("gameDirectory", dir.getPath()).apply();
        choose("evo_mod");
    }

    // Escolha explícita da pasta do Storm 4 por SAF.
    private void pickStorm4Folder() {
        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("Storm 4 folder")
                .setMessage("Select your existing PC Storm 4 folder (containing NSUNS4.exe "
                        + "and the data folder). Evolution will be installed there.")
                .setPositiveButton("Choose", (d, w) -> {
                    // startActivityForResult throws a RuntimeException when no app handles the
                    // folder picker; that case shows a stopped screen with no Continue.
                    try {
                        startActivityForResult(new Intent(
                                Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_STORM4);
                    } catch (RuntimeException e) {
                        showStopped("No folder picker",
                                "The folder picker could not open. Use Game folder in the launcher "
                                        + "to select Storm 4, then return here.", false);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // Resultado da seleção do Storm 4 existente (valida e adota) ou da verificação do MediaFire.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Folder-picker result: a cancelled pick does nothing, and a folder without the base game
        // only shows a message.
        if (requestCode == REQUEST_STORM4) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                // A tree URI that cannot be mapped to a file path gives null and is rejected as
                // not containing the base game.
                String path = LauncherActivity.treeUriToPath(data.getData());
                if (path != null && EvoData.hasBase(path)) {
                    chooseModIn(new File(path));
                } else {
                    new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                            .setMessage("This folder does not contain PC Storm 4. Select the "
                                    + "folder containing NSUNS4.exe and the data folder.")
                            .setPositiveButton("OK", null)
                            .show();
                }
            }
            // Returns so a picker result never reaches the verification branch below.
            return;
        }
        if (requestCode != REQUEST_BROWSER) return;
        // All four checks are needed: without the engine or the pending item the session has
        // nowhere to go, so the user is sent back to Continue.
        if (resultCode == RESULT_OK && data != null && data.getStringExtra("url") != null
                && browserItem != null && engine != null) {
            // The session is keyed by the item name, so the engine can match it to the file that
            // needed verification.
            engine.sessions.put(browserItem.nome, new DataDownload.Session(
                    data.getStringExtra("url"), data.getStringExtra("ua"),
                    data.getStringExtra("cookie"), data.getStringExtra("referer")));
            // true skips refetching the list, since items and engine are still in memory.
            startRun(true);
        } else {
            showStopped("MediaFire download unavailable",
                    "Tap Continue and complete the page verification when it opens.", true);
        }
    }

    // Acha um Storm 4 de PC já instalado: nomes de pasta conhecidos primeiro, depois as
    // pastas da raiz do cartão e de Download.
    private static File findStorm4() {
        // Known folder names are tried first, then every visible subfolder of the storage root and
        // of Download; the first folder with the base game wins.
        File sdcard = Environment.getExternalStorageDirectory();
        String[] known = {"NARUTO STORM 4", "NARUTO STORM 4 LITE",
                "NARUTO SHIPPUDEN Ultimate Ninja Storm 4",
                "STORM 4 EVOLUTION", "NARUTO STORM 4 EVOLUTION"};
        for (String name : known) {
            File dir = new File(sdcard, name);
            if (EvoData.hasBase(dir.getPath())) return dir;
        }
        File[] roots = {sdcard, new File(sdcard, "Download")};
        for (File top : roots) {
            // listFiles returns null for unreadable or missing folders, which are skipped.
            File[] children = top.listFiles();
            if (children == null) continue;
            for (File dir : children) {
                // Hidden folders (name starting with a dot) are skipped.
                if (dir.isDirectory() && !dir.getName().startsWith(".")
                        && EvoData.hasBase(dir.getPath())) return dir;
            }
        }
        return null;
    }

    /**
     * Each call rebuilds the whole screen, so a notice replaces the previous one.
     */
    private void showNeedKey(String notice) {
        reset("Start download");
        if (notice != null) paragraph(notice, 0xFFFFB347);
        paragraph("Choose a package to download directly. No advertising code is required.", 0xFFC9C5BD);
        button("Start download", true, this::askKey);
        codeField = new EditText(this);
        codeField.setHint("Code (8 letters)");
        codeField.setHintTextColor(0xFF9A8F80);
        codeField.setTextColor(0xFFF4EEE2);
        codeField.setTypeface(DataTheme.condensedBold());
        codeField.setLetterSpacing(0.25f);
        codeField.setTextSize(20f);
        codeField.setGravity(Gravity.CENTER);
        codeField.setSingleLine(true);
        codeField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        GradientDrawable inputBackground = new GradientDrawable();
        inputBackground.setColor(0x99120A06);
        inputBackground.setCornerRadius(dp(10));
        inputBackground.setStroke(Math.max(1, dp(1)), 0xAAE8731F);
        codeField.setBackground(inputBackground);
        codeField.setPadding(dp(14), dp(14), dp(14), dp(14));
        LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        fieldParams.topMargin = dp(18);
        fieldParams.leftMargin = dp(4);
        fieldParams.rightMargin = dp(4);
        content.addView(codeField, fieldParams);
        button("Use code", false, () -> {
            // Only the length is checked here, and any input of 8 or more characters goes to the
            // server; shorter input redraws the screen with a hint.
            String informed = codeField.getText().toString().trim();
            if (informed.length() < 8) showNeedKey("Enter the 8-letter code shown on the page.");
            else useCode(informed);
        });
        // Dropping the package returns decide to the package choice.
        button("Change package (" + EvoData.label(pacote) + ")", false, () -> {
            pacote = null;
            prefs.edit().remove("pacote").apply();
            decide();
        });
        button("Back", false, this::finish);
    }

    private void showBusy(String text) {
        reset("Please wait");
        paragraph(text, 0xFFC9C5BD);
    }

    /**
     * status, bar and detail are set here and read by the progress callback in startRun.
     */
    private void showWorking() {
        reset("Downloading data (" + EvoData.label(pacote) + ")");
        status = paragraph("Starting...", 0xFFF4EEE2);
        bar = DataTheme.progress(this);
        content.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        detail = paragraph("", 0xFFC9C5BD);
        paragraph("Keep the screen on and use Wi-Fi. The launcher retries if the connection drops. If you exit, reopen it to resume: downloaded data is kept.", 0xFF9A8F80);
        // Pause only sets the flag; the run stops when the engine next checks cancelled() and
        // throws Paused.
        button("Pause", false, () -> {
            cancel = true;
            if (detail != null) detail.setText("Pausing...");
        });
    }

    private void showStopped(String title, String text, boolean retry) {
        reset(title);
        paragraph(text, 0xFFF4EEE2);
        // Continue calls startRun(false), which refetches the list when there is no engine.
        if (retry) button("Continue", true, () -> startRun(false));
        button("Change package", false, () -> {
            pacote = null;
            prefs.edit().remove("pacote").apply();
            decide();
        });
        button("Back", false, this::finish);
    }

    private void showReady() {
        reset("Data already downloaded");
        paragraph("Package " + EvoData.label(pacote) + " has already been downloaded and verified "
                + "in this folder:\n" + root.getPath() + "\n\nTap PLAY in the launcher.",
                0xFFF4EEE2);
        button("Close", true, this::finish);
        // Removing the ready flag makes decide start a new run instead of this screen.
        button("Download again", false, () -> {
            prefs.edit().remove("pronto_" + pacote).apply();
            decide();
        });
        button("Change package", false, () -> {
            pacote = null;
            prefs.edit().remove("pacote").apply();
            decide();
        });
    }

    private void showDone() {
        reset("Data ready");
        // The run can finish while the folder still fails the game check; the missing parts are
        // then listed.
        paragraph(LauncherActivity.isGameDirectory(root.getPath())
                ? "Data downloaded and verified. Tap PLAY in the launcher."
                : "Download finished, but something is still missing from this folder ("
                + EvoData.missing(root.getPath()) + "). Try again.", 0xFFF4EEE2);
        button("Close", true, this::finish);
    }

    // ---- chamadas (thread que chama já cuida) ----

    private String ticket() {
        String ticket = Selo.onlineTicket(this, "storm4evo");
        if (ticket == null) {
            ui.post(() -> showNeedKey("Could not reach Shadow Hub. Check your internet and try again."));
            return null;
        }
        if (ticket.isEmpty()) {
            String denial = Selo.lastDenial();
            // The server's refusal text is shown when there is one; otherwise a fixed message.
            ui.post(() -> showStopped("No Shadow Hub license", denial == null || denial.isEmpty()
                    ? "This copy has no Shadow Hub license. Official in-app downloads require a copy from Shadow Hub."
                    : denial, false));
            return null;
        }
        return ticket;
    }

    private void askKey() {
        showBusy("Checking your license with Shadow Hub...");
        new Thread(() -> {
            String ticket = ticket();
            if (ticket == null) return;
            try {
                Resp response = post("/api/link", new JSONObject().put("ticket", ticket));
                // Only an https link is opened; any other answer shows the server error or the
                // fallback.
                if (response.code == 200 && response.json != null
                        && response.json.optString("url").startsWith("https://")) {
                    String url = response.json.getString("url");
                    // The code screen is shown before the browser opens, so returning to the app
                    // lands on it.
                    ui.post(() -> {
                        showNeedKey("Finished the link? Return using the page button or paste the code.");
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Exception e) {
                            showNeedKey("No browser found to open the link.");
                        }
                    });
                } else {
                    String message = response.error("Could not start the download. Try again shortly.");
                    ui.post(() -> showNeedKey(message));
                }
            } catch (Exception e) {
                ui.post(() -> showNeedKey("Network error: " + e.getMessage()));
            }
        }).start();
    }

    private void useCode(String code) {
        showBusy("Checking code...");
        new Thread(() -> {
            String ticket = ticket();
            if (ticket == null) return;
            try {
                Resp response = post("/api/passe", new JSONObject()
                        .put("ticket", ticket).put("code", code).put("pacote", pacote));
                // A pass of 10 characters or fewer counts as a failed check.
                if (response.code == 200 && response.json != null
                        && response.json.optString("passe").length() > 10) {
                    passe = response.json.getString("passe");
                    prefs.edit().putString("passe", passe).apply();
                    // The list comes with the pass, so startRun(true) can skip the list request.
                    items = parseItems(response.json.optJSONArray("arquivos"));
                    ui.post(() -> startRun(true));
                } else {
                    String message = response.error("Invalid code. Follow the link again.");
                    ui.post(() -> showNeedKey(message));
                }
            } catch (Exception e) {
                ui.post(() -> showNeedKey("Network error: " + e.getMessage()));
            }
        }).start();
    }

    // ---- download ----

    // O passe é um JWT: só o payload é decodificado pra checar o "exp", sem verificar
    // a assinatura.
    private static boolean validPasse(String token) {
        if (token == null) return false;
        try {
            // Splits header, payload and signature; a token without a dot makes parts[1] throw,
            // which the catch turns into false.
            String[] parts = token.split("\\.");
            JSONObject payload = new JSONObject(new String(
                    Base64.decode(parts[1],
                            Base64.URL_SAFE | Base64.NO_PADDING
                                    | Base64.NO_WRAP), StandardCharsets.UTF_8));
            // Requires exp to exceed the current time in milliseconds plus 60 000, so a pass that
            // is nearly expired is dropped.
            return payload.getLong("exp") > System.currentTimeMillis() + 60_000;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null array gives an empty list, which startRun treats as "fetch again".
     */
    private static List<DataDownload.Item> parseItems(JSONArray array) {
        List<DataDownload.Item> list = new ArrayList<>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            // Entries that are not objects are skipped; missing fields take optInt 0 or optString
            // "".
            if (o == null) continue;
            // Arguments in order: number, name, label, size text, page link.
            list.add(new DataDownload.Item(o.optInt("n"), o.optString("nome"),
                    o.optString("rotulo"), o.optString("tam"), o.optString("pagina")));
        }
        return list;
    }

    /**
     * acabouDeChegar is true when the list was just loaded; with false and no engine, the list is
     * fetched again.
     */
    private void startRun(boolean acabouDeChegar) {
        // Second guard against double starts, e.g. two quick taps on Continue.
        if (running) return;
        running = true;
        cancel = false;
        showWorking();
        // Keeps the screen on during the run; finishRun clears it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        new Thread(() -> {
            try {
                // The list request needs the pass and the package; the response is chosen by the
                // package alone.
                if (items == null || items.isEmpty() || (!acabouDeChegar && engine == null)) {
                    Resp response = post("/api/arquivos",
                            new JSONObject().put("passe", passe).put("pacote", pacote));
                    if (response.code != 200 || response.json == null) {
                        // 403 or 429 drop the stored pass, so the user has to get a new code;
                        // files already downloaded stay.
                        if (response.code == 403 || response.code == 429) {
                            passe = null;
                            prefs.edit().remove("passe").apply();
                            finishRun();
                            ui.post(() -> showNeedKey("Download pass expired. Start again; downloaded data is preserved."));
                            return;
                        }
                        // Any other failure becomes an IOException, caught below and shown with
                        // Continue.
                        throw new IOException(response.error("The server did not respond. Try again."));
                    }
                    items = parseItems(response.json.optJSONArray("arquivos"));
                }
                // Reaproveita a engine: um objeto novo perderia as sessões MediaFire já obtidas.
                if (engine == null) engine = new DataDownload(root, new File(root, "_baixando"));
                // Only files not yet done count toward the space check.
                List<DataDownload.Item> restantes = engine.remaining(items);
                long needed = 0, maiorJogo = 0;
                for (DataDownload.Item item : restantes) {
                    needed += item.bytes();
                    if (!item.filme()) maiorJogo = Math.max(maiorJogo, item.bytes());
                }
                // The largest non-video file is counted twice as slack. Example: remaining game
                // files of 3 and 4 GB plus a 10 GB video give 17 + 4 = 21 GB needed.
                needed += maiorJogo; // folga pro maior arquivo do jogo
                // Compared against the usable space of the nearest existing folder above root.
                long storage = freeSpace(root);
                if (needed > storage) {
                    // Sizes shown in GiB with one decimal, e.g. 22548578304 bytes prints as 21.0.
                    String message = String.format(Locale.getDefault(),
                            "Not enough space: about %.1f GB required, but only %.1f GB available. "
                                    + "Free some storage and tap Continue.",
                            needed / 1073741824d, storage / 1073741824d);
                    finishRun();
                    ui.post(() -> showStopped("Not enough space", message, true));
                    return;
                }
                // Blocks this thread until every file is done, or throws BrowserRequired, Paused
                // or another exception.
                engine.run(items, new DataDownload.Listener() {
                    private long lastPost;
                    public void update(int index, int total, String phase, DataDownload.Item item, long done, long all) {
                        long now = SystemClock.uptimeMillis();
                        // Updates are posted at most every 300 ms, except the last one of a file
                        // (done == all), so the screen always shows completion.
                        if (now - lastPost < 300 && done < all) return;
                        lastPost = now;
                        ui.post(() -> {
                            // The user may have left the working screen; the update is then
                            // dropped.
                            if (status == null || bar == null) return;
                            status.setText(phase + " · file " + (index + 1) + " of " + total);
                            detail.setText((item.rotulo.isEmpty() ? item.nome : item.rotulo)
                                    + "\n" + gb(done) + " of " + gb(all)
                                    + "  (" + (all == 0 ? 0 : done * 100 / all) + "%)");
                            bar.setFraction(all == 0 ? 0f : (float) done / all);
                        });
                    }
                    public boolean cancelled() { return cancel; }
                });
                // Staging is removed only after a full run; a paused or failed run keeps it for
                // resuming.
                deleteTree(new File(root, "_baixando"));
                // The ready flag and game folder are stored only if the folder passes the
                // launcher's game check.
                if (LauncherActivity.isGameDirectory(root.getPath())) {
                    launcherPrefs.edit().putString("gameDirectory", root.getPath()).apply();
                    prefs.edit().putBoolean("pronto_" + pacote, true).apply();
                }
                // Dropped after success so the next run starts with a fresh engine and fresh
                // sessions.
                engine = null;
                finishRun();
                ui.post(this::showDone);
            } catch (DataDownload.BrowserRequired browser) {
                finishRun();
                ui.post(() -> askBrowser(browser.item));
            } catch (DataDownload.Paused pause) {
                finishRun();
                ui.post(() -> {
                    // When the user left through the exit dialog the activity is finishing, so no
                    // paused screen is shown.
                    if (!isFinishing()) showStopped("Download paused",
                            "Downloaded data is kept. Tap Continue to resume where you left off.", true);
                });
            } catch (Exception e) {
                Log.w(LAUNCHER_PREFS, "data download: " + e);
                finishRun();
                // valueOf turns a null message into the text "null" instead of failing.
                String message = String.valueOf(e.getMessage());
                ui.post(() -> {
                    if (!isFinishing()) showStopped("Download stopped", message, true);
                });
            }
        }).start();
    }

    /**
     * Called on the worker before its final screen is posted; running is cleared at once so
     * decide's polling can go on, and the window flag is cleared on the main thread.
     */
    private void finishRun() {
        running = false;
        ui.post(() -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    /**
     * Skipped when the activity is closing, since the result would have no screen to return to.
     */
    private void askBrowser(DataDownload.Item item) {
        if (isFinishing()) return;
        browserItem = item;
        reset("MediaFire verification");
        paragraph("MediaFire requires verification on this device. Tap Open page and complete it; the download will resume automatically.", 0xFFF4EEE2);
        // The verification activity gets the item's page link; its result comes back with
        // REQUEST_BROWSER.
        button("Open page", true, () -> startActivityForResult(new Intent(
                this, DataMediaFireActivity.class).putExtra("page", item.pagina), REQUEST_BROWSER));
        button("Back", false, this::finish);
    }

    private static long freeSpace(File folder) {
        File target = folder;
        while (target != null && !target.exists()) target = target.getParentFile();
        return target == null ? 0 : target.getUsableSpace();
    }

    private static void deleteTree(File folder) {
        File[] children = folder.listFiles();
        // Children are removed first, because a folder must be empty before it can be deleted.
        if (children != null) for (File child : children) deleteTree(child);
        folder.delete();
    }

    private static String gb(long bytes) {
        // Divides by 2^30; e.g. 1610612736 bytes prints as 1.50 GB, with the locale's decimal
        // sign.
        return String.format(Locale.getDefault(), "%.2f GB", bytes / 1073741824d);
    }

    // ---- util ----

    private int dp(int value) {
        // Rounds to the nearest pixel; e.g. 14 dp at density 2.75 is 38.5, which rounds to 39.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * A new package makes the old pass, list, engine and pending item meaningless, so all are
     * cleared, in memory and in prefs.
     */
    private void choose(String selected) {
        pacote = selected;
        passe = null;
        items = null;
        engine = null;
        browserItem = null;
        prefs.edit().putString("pacote", selected).remove("passe").apply();
        decide();
    }

    /**
     * Order: file access first, since every later step writes to root; then no new run while one
     * is active (a worker left by a closed screen is waited for, then this screen goes on); then
     * choose a package; then the ready check.
     */
    private void decide() {
        if (!Compat.hasFileAccess(this)) {
            showPermission();
            return;
        }
        if (running) {
            // Polls every 300 ms until the running worker calls finishRun, and stops if this
            // screen is closing.
            ui.postDelayed(() -> { if (!isFinishing()) decide(); }, 300);
            return;
        }
        if (pacote == null) {
            showChoose();
            return;
        }
        // The code is dropped here; from this point the flow goes by the stored pass and package.
        pendingCode = null;
        // The flag alone is not trusted; the folder must still pass the game check, or a new run
        // starts.
        if (prefs.getBoolean("pronto_" + pacote, false) && LauncherActivity.isGameDirectory(root.getPath())) {
            showReady();
            return;
        }
        // false lets startRun fetch the list with the stored pass.
        startRun(false);
    }

    /**
     * Holds an HTTP-style status and the parsed JSON body.
     */
    private static final class Resp {
        int code;
        JSONObject json;
        /**
         * Prefers a non-empty "error" field from the body, otherwise the caller's fallback.
         */
        String error(String fallback) {
            return json != null && !json.optString("error").isEmpty()
                    ? json.optString("error") : fallback;
        }
    }

    /**
     * The answer depends only on the body's pacote field; each of the three known packages maps to
     * a fixed JSON file list.
     */
    private static Resp post(String path, JSONObject body) {
        // Modo catálogo: sem servidor; devolve a lista fixa de arquivos de cada pacote.
        String packageId = body.optString("pacote");
        String json;
        if ("evo_lite".equals(packageId)) {
            json = "{\"ok\":true,\"arquivos\":["
                    + "{\"n\":1,\"nome\":\"NARUTO-STORM-4-LITE-parte1-de-4.zip\",\"rotulo\":\"Game \\u00b7 part 1 of 4\",\"tam\":\"3,23 GB\",\"pagina\":\"https://www.mediafire.com/file_premium/y0ebtlz0ocolc64/NARUTO-STORM-4-LITE-parte1-de-4.zip/file\"},"
                    + "{\"n\":2,\"nome\":\"NARUTO-STORM-4-LITE-parte2-de-4.zip\",\"rotulo\":\"Game \\u00b7 part 2 of 4\",\"tam\":\"3,23 GB\",\"pagina\":\"https://www.mediafire.com/file_premium/4529mhvx0dfpl0f/NARUTO-STORM-4-LITE-parte2-de-4.zip/file\"},"
                    + "{\"n\":3,\"nome\":\"NARUTO-STORM-4-LITE-parte3-de-4.zip\",\"rotulo\":\"Game \\u00b7 part 3 of 4\",\"tam\":\"3,23 GB\",\"pagina\":\"https://www.mediafire.com/file_premium/de0b4wdmsvxkl1n/NARUTO-STORM-4-LITE-parte3-de-4.zip/file\"},"
                    + "{\"n\":4,\"nome\":\"NARUTO-STORM-4-LITE-parte4-de-4.zip\",\"rotulo\":\"Game \\u00b7 part 4 of 4\",\"tam\":\"3,24 GB\",\"pagina\":\"https://www.mediafire.com/file_premium/li8vodj3woylyrt/NARUTO-STORM-4-LITE-parte4-de-4.zip/file\"},"
                    + "{\"n\":5,\"nome\":\"STORM-4-EVOLUTION-1.11b-MOD.zip\",\"rotulo\":\"Evolution 1.11b\",\"tam\":\"4,29 GB\",\"pagina\":\"https://www.mediafire.com/file_premium/ush5mj7vlzet96n/STORM-4-EVOLUTION-1.11b-MOD.zip/file\"}]}";
        } else if ("evo_full".equals(packageId)) {
            json = "{\"ok\":true,\"arquivos\":["
                    + "{\"n\":1,\"nome\":\"Ns4-parte1-de-2.zip\",\"rotulo\":\"Game \\u00b7 part 1 of 2\",\"tam\":\"6,45 GB\",\"pagina\":\"https://www.mediafire.com/file_premium/wmtdou93r5o58mu/Ns4-parte1-de-2.zip/file\"},"
                    + "{\"n\":2,\"nome\":\"Ns4-parte2-de-2.zip\",\"rotulo\":\"Game \\u00b7 part 2 of 2\",\"tam\":\"6,45 GB\",\"pagina\":\"https://www.mediafire.com/file_premium/84tfebt224uf4o7/Ns4-parte2-de-2.zip/file\"},"
                    + "{\"n\":3,\"nome\":\"movie2.cpk\",\"rotulo\":\"Story videos \\u00b7 movie 2\",\"tam\":\"10,89 GB\",\"pagina\":\"https://www.mediafire.com/file_premium/a4odgiktgoqyeo2/movie2.cpk/file\"},"
                    + "{\"n\":4,\"nome\":\"movie3.cpk\",\"rotulo\":\"Story videos \\u00b7 movie 3\",\"tam\":\"15,14 GB\",\"pagina\":\"https://www.mediafire.com/file_premium/kj0idhpd9mj4vjr/movie3.cpk/file\"},"
                    + "{\"n\":5,\"nome\":\"STORM-4-EVOLUTION-1.11b-MOD.zip\",\"rotulo\":\"Evolution 1.11b\",\"tam\":\"4,29 GB\",\"pagina\":\"https://www.mediafire.com/file_premium/ush5mj7vlzet96n/STORM-4-EVOLUTION-1.11b-MOD.zip/file\"}]}";
        } else if ("evo_mod".equals(packageId)) {
            json = "{\"ok\":true,\"arquivos\":[{\"n\":1,\"nome\":\"STORM-4-EVOLUTION-1.11b-MOD.zip\",\"rotulo\":\"Evolution 1.11b\",\"tam\":\"4,29 GB\",\"pagina\":\"https://www.mediafire.com/file_premium/ush5mj7vlzet96n/STORM-4-EVOLUTION-1.11b-MOD.zip/file\"}]}";
        } else {
            // An unknown or missing package throws; callers' catch (Exception) shows the message
            // on a stopped or code screen.
            throw new IllegalArgumentException("Unknown download package");
        }
        Resp fake = new Resp();
        // Every successful answer carries code 200, so the 403/429 and error branches in startRun
        // are never reached from here.
        fake.code = 200;
        try {
            fake.json = new JSONObject(json);
        } catch (Exception e) {
            // Wraps the checked JSON exception so this method needs no throws clause.
            throw new RuntimeException(e);
        }
        return fake;
    }
}
