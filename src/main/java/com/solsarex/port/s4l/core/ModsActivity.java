package com.solsarex.port.s4l.core;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.solsarex.port.LauncherActivity;
import com.solsarex.port.s4l.ui.DataTheme;

import java.io.File;
import java.io.IOException;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Tela dos mods: importar (ZIP ou pasta), ligar/desligar e remover. */
public final class ModsActivity extends Activity {

    private static final int REQUEST_ZIP = 1;
    private static final int REQUEST_FOLDER = 2;
    private SharedPreferences prefs;
    private LinearLayout content;
    private String notice;
    private int buttons;

    private interface Import {
        ModManager.Mod run() throws IOException;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("naruto", MODE_PRIVATE);
        FrameLayout screen = new FrameLayout(this);
        screen.setBackgroundColor(0xFF0E0A0B);
        screen.addView(DataTheme.backdrop(this),
                new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(22 * getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);
        scroll.addView(content);
        screen.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(screen);
        show();
    }

    private void show() {
        content.removeAllViews();
        buttons = 0;
        content.addView(DataTheme.title(this, "Mods", 27f));
        if (notice != null) text(notice, 0xFFFFB347);
        button("Import ZIP", true, () -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip"), REQUEST_ZIP));
        button("Import folder", false, () -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_FOLDER));
        for (ModManager.Mod mod : ModManager.imported(this)) {
            Switch on = new Switch(this);
            on.setText(mod.name);
            on.setTextColor(0xFFF4EEE2);
            on.setChecked(ModManager.on(prefs, mod));
            on.setOnCheckedChangeListener((view, checked) ->
                    prefs.edit().putBoolean(ModManager.KEY_ON + mod.id, checked).apply());
            content.addView(on);
            text(mod.detail, 0xFF9A8F80);
            button("Remove " + mod.name, false, () -> {
                ModManager.remove(this, mod);
                show();
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (requestCode == REQUEST_ZIP) {
            String name = displayName(uri);
            importing(() -> ModManager.importZip(this, uri, name));
        } else if (requestCode == REQUEST_FOLDER) {
            String path = LauncherActivity.treeUriToPath(uri);
            if (path == null) {
                notice = "This folder has no path on the phone's storage.";
                show();
            } else {
                importing(() -> ModManager.importFolder(this, new File(path)));
            }
        }
    }

    /** Importa fora da thread da tela; depois mostra a lista ou o motivo da recusa. */
    private void importing(Import job) {
        notice = "Importing...";
        show();
        new Thread(() -> {
            String result;
            try {
                result = "Imported: " + job.run().name;
            } catch (IOException e) {
                result = e.getMessage();
            }
            String message = result;
            runOnUiThread(() -> {
                notice = message;
                show();
            });
        }).start();
    }

    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri,
                new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        }
        return uri.getLastPathSegment();
    }

    private void text(String value, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(color);
        view.setTypeface(DataTheme.body());
        content.addView(view);
    }

    private void button(String label, boolean primary, Runnable action) {
        TextView view = new TextView(this);
        view.setText(label);
        DataTheme.button(view, primary, buttons++);
        view.setOnClickListener(target -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = Math.round(12 * getResources().getDisplayMetrics().density);
        content.addView(view, params);
    }
}
