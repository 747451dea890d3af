package com.solsarex.port;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * STAND-IN for the game runtime that runs the PC game on the phone, which is not rebuilt here. It
 * only shows what the launcher handed it: the game folder and the enabled mods' folders.
 */
public final class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String mods = getIntent().getStringExtra("mods");
        TextView view = new TextView(this);
        view.setTextColor(0xFFF4EEE2);
        view.setBackgroundColor(0xFF0E0A0B);
        view.setPadding(40, 40, 40, 40);
        view.setText("Game runtime stand-in\n\nGame folder: " + getIntent().getStringExtra("gameDirectory")
                + "\nMods: " + (mods == null || mods.isEmpty() ? "none" : mods.replace("|", "\n")));
        setContentView(view);
    }
}
