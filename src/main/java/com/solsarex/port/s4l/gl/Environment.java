package com.solsarex.port.s4l.gl;

/**
 * Ambiente da cena: céu, sol, nuvens, relevo, chão, luzes e pós-processo. Cores em luz linear,
 * ângulos em graus. of() monta cada preset sobre um só conjunto de padrões.
 */
public final class Environment {

    /** Nome de cada preset, pelo personagem da entrada que o usa. */
    private static final String[] NAMES = {
            "karma", "relampago", "clarao", "corvos", "eletricidade", "roxo", "madeira", "brasas"
    };

    /** Por preset: zenith, horizon, haze, floor, ink, particleA, particleB, ridgeColor. */
    private static final int[][] COLORS = {
            {0x1A1420, 0x8A4A2A, 0xC07040, 0x1C1512, 0xFF7A1A, 0xFF9A4A, 0x3A2A2A, 0x2A1A18},
            {0x120E2E, 0x5A4A9A, 0x9A8AE0, 0x141226, 0x8A7AFF, 0xB8A8FF, 0xFFFFFF, 0x1E1A3A},
            {0x3A5A9A, 0xFFE0A0, 0xFFF2D0, 0x2A2218, 0xFFD24A, 0xFFF0B0, 0xFFFFFF, 0x4A3A2A},
            {0x0E0A10, 0x6A2030, 0x9A3A4A, 0x120C0E, 0xE02A3C, 0x1A1418, 0x8A1A2A, 0x1A1014},
            {0x0A1A3A, 0x3A7AC0, 0x8AC8FF, 0x0E1624, 0x3AA0FF, 0x9AD8FF, 0xFFFFFF, 0x14223A},
            {0x1A0A2A, 0x7A3A9A, 0xB48AD0, 0x180E20, 0xA050E0, 0xC890FF, 0x3A1A4A, 0x24142E},
            {0x2A4A3A, 0xB0C890, 0xE0ECC0, 0x2A2014, 0x6F9A4A, 0xC8E0A0, 0x8A6A3A, 0x3A2A1A},
            {0x1A0806, 0xA03A14, 0xE0703A, 0x1A0E0A, 0xE2442E, 0xFF8A3A, 0xFFD08A, 0x2A0E08}
    };

    public String name = "padrao";
    public final float[] zenith = new float[3], horizon = new float[3], haze = new float[3];
    public float sunAzimuth = 20f, sunElevation = 18f;
    public final float[] sunLight = new float[3];
    public float sunSize = 3f, sunGlow = 1f, stars = 0.2f;
    public final float[] cloudLit = new float[3], cloudDark = new float[3];
    public float cloudCover = 0.35f, cloudSoft = 0.2f, cloudScale = 1f, cloudSpeed = 1f;
    public final float[] ridgeColor = new float[3];
    public float ridgeHeight = 0.08f, ridgeFreq = 1.2f, ridgeJag = 0.25f, ridgeSeed = 0.5f;
    public float rays = 0.5f, fogDensity = 0.01f;
    public final float[] floor = new float[3], ink = new float[3], accent = new float[3];
    public float gloss = 0.5f, inkStrength = 0.5f, ripple = 0.5f;
    public float keyAzimuth = 30f, keyElevation = 40f;
    public final float[] keyLight = new float[3], rimLight = new float[3];
    public final float[] ambientSky = new float[3], ambientGround = new float[3];
    public final float[] shadowTint = new float[3];
    public float shadowAzimuth = 20f, shadowElevation = 45f;
    public final float[] tintShadows = {1f, 1f, 1f}, tintHighlights = {1f, 1f, 1f};
    public float saturation = 1f, bloom = 0.5f, bloomThreshold = 1f, vignette = 0.5f;
    public final float[] particleA = new float[3], particleB = new float[3];
    public float wind = 1f;

    private Environment() {
        rgb(sunLight, 0xFFF0DC, 6f);
        rgb(cloudLit, 0xF0E8E0, 1f);
        rgb(cloudDark, 0x4A4658, 1f);
        rgb(keyLight, 0xFFF4E8, 1f);
        rgb(rimLight, 0xFFD8A8, 2f);
        rgb(ambientSky, 0x8A90A8, 0.5f);
        rgb(ambientGround, 0x6A5A4A, 0.4f);
        rgb(shadowTint, 0x3A3448, 1f);
        rgb(accent, 0xFFFFFF, 1f);
    }

    /** Um ambiente novo (livre para alterar) do preset 0 a 7. */
    public static Environment of(int preset) {
        Environment e = new Environment();
        int[] c = COLORS[preset];
        e.name = NAMES[preset];
        rgb(e.zenith, c[0], 1f);
        rgb(e.horizon, c[1], 1f);
        rgb(e.haze, c[2], 0.9f);
        rgb(e.floor, c[3], 1f);
        rgb(e.ink, c[4], 1f);
        rgb(e.particleA, c[5], 1f);
        rgb(e.particleB, c[6], 1f);
        rgb(e.ridgeColor, c[7], 1f);
        return e;
    }

    private static void rgb(float[] field, int rgb, float gain) {
        GlUtil.linear(rgb, field);
        for (int i = 0; i < 3; i++) field[i] *= gain;
    }
}
