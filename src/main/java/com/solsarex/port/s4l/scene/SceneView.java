/*
 * Paints the section in focus from the state held in section, using the colours Cast.environment
 * returns in linear light; srgb() turns them back into opaque ARGB ints for Canvas. move() changes
 * section, rebuilds the content description and invalidates, and onDraw reads its text lines back
 * from that description rather than from Cast. For that reason the constructor runs describe()
 * before the first draw. The sky gradient fills the top 60% of the view, the floor fills the rest,
 * an accent band straddles the horizon, and the text is right-aligned at the top.
 */
package com.solsarex.port.s4l.scene;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import com.solsarex.port.s4l.gl.Environment;

/**
 * STAND-IN for the launcher's 3D scene renderer, which is not rebuilt here. It draws the section in
 * focus plainly, from Cast: the sky from zenith to horizon, the floor, the accent line and the
 * names of the section's heroes. move() walks Cast.ENTRIES with the D-pad.
 */
public final class SceneView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    String section = Cast.ENTRIES[0].id;

    public SceneView(Context context) {
        super(context);
        // scaledDensity makes the 16 sp text follow the user's font scale as well as the screen
        // density.
        paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
        describe();
    }

    /** D-pad: step -1 (left) or +1 (right), wrapping around the sections. */
    public void move(int step) {
        int n = Cast.ENTRIES.length;
        // Java's % keeps the sign, so adding n before the second % makes a left step wrap: with 5
        // entries at index 0, step -1 gives (-1 % 5 + 5) % 5 = 4, the last entry.
        section = Cast.ENTRIES[((Cast.index(section) + step) % n + n) % n].id;
        describe();
        invalidate();
    }

    private void describe() {
        StringBuilder text = new StringBuilder(section);
        for (String code : Cast.entry(section).codes) {
            String name = Cast.nameOf(code);
            // Codes for which Cast.nameOf gives null add no line, so the description can be just
            // the section id.
            if (name != null) text.append('\n').append(name);
        }
        setContentDescription(text);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Cast.Entry entry = Cast.entry(section);
        // The lighting takes the yaw of the first hero code's tune, so an entry with an empty
        // codes array would throw here.
        Environment env = Cast.environment(entry, false, Cast.tuneOf(entry.codes[0]).yaw, false);
        float w = getWidth(), h = getHeight(), horizon = h * 0.6f;
        paint.setShader(new LinearGradient(0, 0, 0, horizon, srgb(env.zenith), srgb(env.horizon),
                Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, horizon, paint);
        // A shader takes precedence over the paint colour, so it has to be removed before the
        // floor, or the floor would be drawn with the sky gradient.
        paint.setShader(null);
        paint.setColor(srgb(env.floor));
        canvas.drawRect(0, horizon, w, h, paint);
        paint.setColor(srgb(env.accent));
        // The band reaches h/100 on each side of the horizon: with h = 400 it runs from y 236 to
        // 244.
        canvas.drawRect(0, horizon - h / 100f, w, horizon + h / 100f, paint);
        paint.setColor(0xFFFFFFFF);
        // The paint is shared by every draw in the view, so the shadow is set only for the text
        // and cleared at the end, keeping it off the next frame's rectangles.
        paint.setShadowLayer(4f, 0f, 2f, 0xCC000000);
        paint.setTextAlign(Paint.Align.RIGHT);
        // The first baseline sits two text heights down, the right margin is one text height, and
        // each further line moves 1.4 text heights.
        float y = paint.getTextSize() * 2;
        for (String line : getContentDescription().toString().split("\n")) {
            canvas.drawText(line, w - paint.getTextSize(), y, paint);
            y += paint.getTextSize() * 1.4f;
        }
        paint.clearShadowLayer();
    }

    /** Linear light back to an opaque sRGB colour, clamped to 0..1. */
    static int srgb(float[] linear) {
        int color = 0xFF000000;
        for (int i = 0; i < 3; i++) {
            // Values are clamped first, so an out-of-range light such as 1.3 becomes 255 instead
            // of overflowing into the next channel's bits.
            float c = Math.max(0f, Math.min(1f, linear[i]));
            // Inverse of the sRGB curve: linear 0.5 gives 1.055 × 0.5^(1/2.4) − 0.055 ≈ 0.735,
            // which is 188 after scaling by 255.
            c = c <= 0.0031308f ? c * 12.92f : 1.055f * (float) Math.pow(c, 1 / 2.4) - 0.055f;
            color |= Math.round(c * 255) << (16 - 8 * i);
        }
        return color;
    }
}
