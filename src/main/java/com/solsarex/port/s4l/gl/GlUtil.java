/*
 * Converts a packed 0xRRGGBB colour into three linear-light floats for the scene shader, treating
 * each channel on its own.
 */
package com.solsarex.port.s4l.gl;

/** Conversões de cor para o shader da cena. */
public final class GlUtil {

    private GlUtil() {}

    /** 0xRRGGBB (sRGB) -> luz linear em out[0..2], pela curva do sRGB. */
    public static void linear(int rgb, float[] out) {
        for (int i = 0; i < 3; i++) {
            // The shift is 16, then 8, then 0, so out[0], out[1] and out[2] take red, green and
            // blue.
            float c = ((rgb >> (16 - 8 * i)) & 0xFF) / 255f;
            out[i] = c <= 0.04045f ? c / 12.92f : (float) Math.pow((c + 0.055f) / 1.055f, 2.4);
        }
    }
}
