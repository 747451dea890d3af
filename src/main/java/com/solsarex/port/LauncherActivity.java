package com.solsarex.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsarex.port.s4l.core.ModManager;
import com.solsarex.port.s4l.core.ModsActivity;
import com.solsarex.port.s4l.scene.SceneView;
import com.solsarex.port.s4l.ui.DataTheme;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Tela principal: a cena da seção em foco, JOGAR, baixar dados, pasta do jogo e mods. */
public final class LauncherActivity extends Activity {

    private static final String LAUNCHER_PREFS = "naruto";
    private static final int REQUEST_FOLDER = 1;
    private SharedPreferences prefs;
    private SceneView scene;
    private TextView folder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(LAUNCHER_PREFS, MODE_PRIVATE);
        FrameLayout screen = new FrameLayout(this);
        screen.setBackgroundColor(0xFF0E0A0B);
        scene = new SceneView(this);
        screen.addView(scene, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setPadding(dp(22), dp(22), dp(22), dp(22));
        menu.addView(DataTheme.title(this, "STORM 4 EVOLUTION", 27f));
        folder = new TextView(this);
        folder.setTextColor(0xFFF4EEE2);
        folder.setTypeface(DataTheme.body());
        folder.setShadowLayer(dp(3), 0f, dp(1), 0xCC000000);
        folder.setPadding(dp(4), dp(4), dp(4), dp(4));
        menu.addView(folder);
        button(menu, "PLAY", true, this::play);
        button(menu, "Download game data", false, this::download);
        button(menu, "Game folder", false, () -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_FOLDER));
        button(menu, "Mods", false, () -> startActivity(new Intent(this, ModsActivity.class)));
        screen.addView(menu, new FrameLayout.LayoutParams(Math.min(dp(360),
                getResources().getDisplayMetrics().widthPixels), WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START));
        setContentView(screen);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String dir = gameDirectory();
        folder.setText(dir == null ? "Game folder: not chosen"
                : isGameDirectory(dir) ? "Game folder: " + dir + " · complete"
                : "Game folder: " + dir + "\nMissing: " + EvoData.missing(dir));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            scene.move(keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_FOLDER || resultCode != RESULT_OK || data == null) return;
        String path = treeUriToPath(data.getData());
        if (path == null) {
            say("This folder has no path on the phone's storage. Choose a folder on the "
                    + "internal storage or the SD card.");
            return;
        }
        prefs.edit().putString("gameDirectory", path).apply();
    }

    private void play() {
        String dir = gameDirectory();
        if (dir == null || !isGameDirectory(dir)) {
            say(dir == null ? "Choose the game folder first, or download the game data."
                    : "The game folder is missing: " + EvoData.missing(dir) + ".");
            return;
        }
        startActivity(new Intent(this, GameActivity.class)
                .putExtra("gameDirectory", dir)
                .putExtra("mods", ModManager.enabledFolders(this, prefs)));
    }

    private void download() {
        Intent intent = new Intent(this, DataDownloadActivity.class);
        String dir = gameDirectory();
        // Storm 4 na pasta e só falta o Evolution: o pacote é esse.
        if (dir != null && EvoData.hasBase(dir) && !isGameDirectory(dir)) {
            intent.putExtra("pacote", "evo_mod");
        }
        startActivity(intent);
    }

    private String gameDirectory() {
        String dir = prefs.getString("gameDirectory", null);
        return dir == null || dir.isEmpty() ? null : dir;
    }

    /** A pasta está pronta para jogar: nada falta (EvoData.missing vazio). */
    public static boolean isGameDirectory(String path) {
        return path != null && EvoData.missing(path).isEmpty();
    }

    /** Caminho da pasta de uma URI de árvore do seletor (memória interna ou cartão SD). */
    public static String treeUriToPath(Uri uri) {
        if (uri == null || !"com.android.externalstorage.documents".equals(uri.getAuthority())
                || !DocumentsContract.isTreeUri(uri)) {
            return null;
        }
        String id = DocumentsContract.getTreeDocumentId(uri);
        int colon = id.indexOf(':');
        if (colon < 0) return null;
        String volume = id.substring(0, colon), relative = id.substring(colon + 1);
        String base = "primary".equalsIgnoreCase(volume)
                ? Environment.getExternalStorageDirectory().getPath() : "/storage/" + volume;
        return relative.isEmpty() ? base : base + "/" + relative;
    }

    private void button(LinearLayout menu, String text, boolean primary, Runnable action) {
        TextView view = new TextView(this);
        view.setText(text);
        DataTheme.button(view, primary, menu.getChildCount() - 2);   // after the title and folder
        view.setOnClickListener(target -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(10);
        menu.addView(view, params);
    }

    private void say(String message) {
        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
