/*
 * Builds the launcher's code-made screen pieces with fixed colours: a dim orange oval backdrop,
 * condensed bold and regular sans typefaces, light titles, rounded buttons whose colour follows
 * their state, and a thin progress bar. Every size given in dp goes through dp(), which scales by
 * the display density and rounds, so spacing and corners follow the screen. button() styles a
 * TextView made by the caller instead of creating one. InkProgress keeps only a clamped fraction,
 * and setFraction invalidates the view so the change is redrawn.
 */
package com.solsarex.port.s4l.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/** Visual das telas do launcher montadas em código: fundo, fontes, títulos, botões e barra. */
public final class DataTheme {

    private DataTheme() {}

    /** Fundo da tela: um disco laranja apagado, marcador no lugar da arte. */
    public static View backdrop(Context context) {
        View view = new View(context);
        GradientDrawable glow = new GradientDrawable();
        glow.setShape(GradientDrawable.OVAL);
        // An alpha of 0x33 is 51 of 255, about 20% opacity, which keeps the orange disc faint
        // behind the content.
        glow.setColor(0x33E8731F);
        view.setBackground(glow);
        return view;
    }

    public static Typeface condensedBold() {
        return Typeface.create("sans-serif-condensed", Typeface.BOLD);
    }

    public static Typeface body() {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    public static TextView title(Context context, String text, float size) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(0xFFF4EEE2);
        view.setTypeface(condensedBold());
        // Only the sides get padding, 4 dp each; at density 2.0 that is 8 px.
        view.setPadding(dp(context, 4), 0, dp(context, 4), 0);
        return view;
    }

    /**
     * Botão index da tela: o principal laranja com texto escuro, os outros escuros com texto claro;
     * pressionado ou em foco clareia. O primeiro recebe o foco do D-pad.
     */
    public static void button(TextView view, boolean primary, int index) {
        Context context = view.getContext();
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first state set that matches, so pressed must come before
        // focused: a button that is both pressed and focused shows the pressed colour.
        states.addState(new int[] {android.R.attr.state_pressed},
                shape(context, primary ? 0xFFFFA050 : 0xFF4A3A30));
        states.addState(new int[] {android.R.attr.state_focused},
                shape(context, primary ? 0xFFFF8C32 : 0xFF3A2E26));
        // The empty state set matches every state, so it has to be added last as the fallback; put
        // earlier, it would hide the pressed and focused colours.
        states.addState(new int[0], shape(context, primary ? 0xFFE8731F : 0xFF241C18));
        view.setBackground(states);
        view.setTextColor(primary ? 0xFF1A0E06 : 0xFFF4EEE2);
        view.setTypeface(condensedBold());
        view.setTextSize(15f);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 14));
        // Without focusability the D-pad could not reach the button, and the focused colour would
        // never show.
        view.setFocusable(true);
        // The focus request is posted, not called, so it runs later on the UI thread, after the
        // caller has had a chance to add the view; only the button with index 0 asks for focus.
        if (index == 0) view.post(view::requestFocus);
    }

    public static InkProgress progress(Context context) {
        return new InkProgress(context);
    }

    /** Barra de progresso: trilho escuro, parte feita em laranja. */
    public static final class InkProgress extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float fraction;

        InkProgress(Context context) {
            super(context);
        }

        public void setFraction(float value) {
            // Values outside 0..1 are clamped: 1.3 draws a full bar and −0.2 an empty one.
            fraction = Math.max(0f, Math.min(1f, value));
            invalidate();
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // The width comes from the parent's spec, while the height is always 10 dp, whatever
            // heightSpec asks for.
            setMeasuredDimension(getDefaultSize(0, widthSpec), dp(getContext(), 10));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // A corner radius of half the height gives the track and the filled part rounded ends.
            float r = getHeight() / 2f;
            paint.setColor(0xFF2A211D);
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), r, r, paint);
            paint.setColor(0xFFE8731F);
            // The filled part is drawn over the track with the same height and radius, so at
            // fraction 0 nothing orange shows.
            canvas.drawRoundRect(0, 0, getWidth() * fraction, getHeight(), r, r, paint);
        }
    }

    private static GradientDrawable shape(Context context, int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(context, 10));
        return shape;
    }

    private static int dp(Context context, int value) {
        // Rounds to whole pixels: 10 dp at density 2.625 is 26.25, which becomes 26 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
