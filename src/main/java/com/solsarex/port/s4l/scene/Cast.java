/*
 * Central static tables for the menu scenes: NAMES maps three-letter character ids to display
 * names, TUNES maps four-character codes (a digit plus an id, such as "2nrt") to per-character
 * Tune settings filled by the static block, and ENTRIES lists each menu section with its element,
 * accent colour and codes. tuneOf answers any code by looking it up, cloning a registered sibling
 * with the same id, or cloning DEFAULT, and caches the result in TUNES. environment() builds the
 * scene lighting for one Entry from an Environment preset or sand(), then rotates it to the hero's
 * yaw and tones it down for emphasis or selection.
 */
package com.solsarex.port.s4l.scene;

import com.solsarex.port.s4l.gl.Environment;
import com.solsarex.port.s4l.gl.GlUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Tabela central de personagens: a entrada de cada seção, os nomes, o
 * ajuste (Tune) de cada code e o ambiente montado para cada entrada.
 */
final class Cast {

    /** Id de três letras -> nome no jogo. */
    private static final String[][] NAMES = {
            {"nrt","NARUTO UZUMAKI"},      {"nrx","NARUTO UZUMAKI"},
            {"ssk","SASUKE UCHIHA"},        {"ssy","SASUKE UCHIHA"},
            {"mnt","MINATO NAMIKAZE"},      {"mnv","MINATO NAMIKAZE"},
            {"itc","ITACHI UCHIHA"},        {"kks","KAKASHI HATAKE"},
            {"orc","OROCHIMARU"},           {"hsm","HASHIRAMA SENJU"},
            {"mdr","MADARA UCHIHA"},        {"tnd","TSUNADE"},
            {"jry","JIRAIYA"},              {"skr","SAKURA HARUNO"},
            {"gar","GAARA"},                {"kwk","KAWAKI"},
            {"brf","BORUTO UZUMAKI"},       {"ind","INDRA OTSUTSUKI"},
            {"dlt","DELTA"},                {"nns","NANASHI UCHIHA"},
            {"asr","ASHURA OTSUTSUKI"},     {"jgn","JIGEN"},
            {"hgr","HAGOROMO OTSUTSUKI"},   {"kkj","KASHIN KOJI"},
            {"ish","ISSHIKI OTSUTSUKI"}
    };

    private Cast() {}

    /** Match pelo id da entrada. */
    static Entry entry(String key) {
        // Linear scan in ENTRIES order, first match wins; a null key never matches because the
        // comparison is e.id.equals(key), so it returns null.
        for (Entry e : ENTRIES) {
            if (e.id.equals(key)) return e;
        }
        return null;
    }

    /** Indice para troca com o D-pad. -1 quando nenhuma entrada tem esse id. */
    static int index(String key) {
        // Positions follow the ENTRIES array order, so reordering ENTRIES changes which section
        // the D-pad reaches next.
        for (int i = 0; i < ENTRIES.length; i++) {
            if (ENTRIES[i].id.equals(key)) return i;
        }
        return -1;
    }

    // =====================================================================
    // COMPORTAMENTO — ajustes de cada personagem, por code.
    // =====================================================================

    static final class Tune {
        /**
         * Field initial values are what every code without its own settings gets, through DEFAULT;
         * turn and entranceSeek start at 0.
         */
        float turn;
        float yaw = 0f;
        float hairBand = 0.5f;
        float lookAt = 0.7f;
        float entranceSeek;
        int menuRole = 4;
        int sectionRole = 10;
        boolean pick = true;
        boolean blows = true;
        float width = 0.52f;
        float top = 1.06f;
        float bust = 1f;
        float bustDrop = 0f;

        /**
         * Field-by-field clone so tuneOf can hand out an altered copy without touching the
         * registered Tune; a new field must be added here too or clones would carry its initial
         * value instead.
         */
        Tune copy() {
            Tune c = new Tune();
            c.turn = turn; c.yaw = yaw; c.hairBand = hairBand; c.lookAt = lookAt;
            c.entranceSeek = entranceSeek;
            c.menuRole = menuRole; c.sectionRole = sectionRole;
            c.pick = pick; c.blows = blows;
            c.width = width; c.top = top; c.bust = bust; c.bustDrop = bustDrop;
            return c;
        }
    }

    private static final HashMap<String, Tune> TUNES = new HashMap<>();
    /**
     * DEFAULT is never stored in TUNES itself, only copied, so changes to a cached default copy do
     * not leak to other codes.
     */
    private static final Tune DEFAULT = new Tune();

    /**
     * Creates and registers a fresh Tune under code; registering the same code twice replaces the
     * earlier object.
     */
    private static Tune tune(String code) {
        Tune t = new Tune();
        TUNES.put(code, t);
        return t;
    }

    static {
        // Only the fields that differ from the Tune initial values are set for each code.
        Tune naruto = tune("2nrt");
        naruto.hairBand = 0.22f; naruto.yaw = 4f;
        Tune sasuke = tune("5ssk");
        sasuke.sectionRole = 4; sasuke.hairBand = 0.55f;
        sasuke.bustDrop = 0.01f;
        Tune minato = tune("3mnt");
        minato.menuRole = 11; minato.sectionRole = 11; minato.pick = false; minato.blows = false;
        minato.hairBand = 0.2f;
        minato.entranceSeek = 0.36f;
        minato.width = 0.6f;
        Tune itachi = tune("2itc");
        itachi.hairBand = 0.5f;
        itachi.width = 0.5f;
        Tune kakashi = tune("2kks");
        kakashi.hairBand = 0.3f;
        kakashi.top = 1.1f;
        Tune orochimaru = tune("2orc");
        orochimaru.menuRole = 11;
        orochimaru.hairBand = 0.6f;
        tune("3hsm").hairBand = 0.55f;
        Tune madara = tune("3mdr");
        madara.hairBand = 0.5f;
        madara.width = 0.58f;
        Tune gaara = tune("2gar");
        gaara.hairBand = 0.3f;
        gaara.width = 0.6f;
        tune("2tnd").hairBand = 0.3f;
        Tune jiraiya = tune("2jry");
        jiraiya.hairBand = 0.15f;
        jiraiya.top = 1.12f;
        jiraiya.width = 0.62f;
        tune("2skr").hairBand = 0.35f;
        // Otsutsuki e afins: mesmo ajuste.
        for (String code : new String[] {"9ind", "9asr", "9hgr", "9jgn"}) {
            Tune t = tune(code);
            t.hairBand = 0.4f;
            t.width = 0.58f;
        }
        for (String code : new String[] {"9kkj", "9ish"}) {
            Tune t = tune(code);
            t.hairBand = 0.4f;
            t.width = 0.64f;
            t.top = 1.1f;
            t.blows = false;
        }
        tune("9dlt").hairBand = 0.25f;
        tune("8brf").hairBand = 0.22f;
    }

    /** Tuning for any code the game sends. */
    static Tune tuneOf(String code) {
        // Cached or registered codes return the same shared object, so changes made by a caller
        // persist for later calls.
        Tune t = TUNES.get(code);
        if (t != null) return t;
        // Another code with the same three-letter id: clone its tune.
        String id = code != null && code.length() == 4 ? code.substring(1) : "";
        for (Map.Entry<String, Tune> e : TUNES.entrySet()) {
            String key = e.getKey();
            // The null and empty checks are needed because a null code can end up cached as a key
            // below, and substring(1) on those would fail.
            if (key != null && !key.isEmpty() && key.substring(1).equals(id)) {
                t = e.getValue().copy();
                t.entranceSeek = 0f;
                break;
            }
        }
        if (t == null) t = DEFAULT.copy();
        // Caching means the sibling search runs once per unseen code; a null code is stored under
        // the null key.
        TUNES.put(code, t);   // cache para as próximas chamadas
        return t;
    }

    /** Code -> in-game name (or null). */
    static String nameOf(String key) {
        // Example: "9kwk" gives id "kwk" and "KAWAKI"; the leading digit is ignored, so "2nrt" and
        // "3nrt" share a name.
        if (key == null || key.length() != 4) return null;
        String id = key.substring(1);
        for (String[] n : NAMES) if (n[0].equals(id)) return n[1];
        return null;
    }

    // =====================================================================
    // AMBIENCE — o ambiente de cada entrada.
    // =====================================================================

    private static void rgb(float[] field, int rgb, float gain) {
        // Writes the packed 0xRRGGBB colour into the first three slots through GlUtil.linear, then
        // scales them by gain, so a gain above 1 gives bright light such as sunLight at 9.
        GlUtil.linear(rgb, field);
        field[0] *= gain;
        field[1] *= gain;
        field[2] *= gain;
    }

    /** Element sem preset no Environment: usa o ambiente de areia (sand()). */
    static final int ELEMENT_SAND = 100;

    static final String FALLBACK = "2nrt";

    /**
     * Accents are ARGB with full alpha, which environment() masks off: 0xFFFF7A1A becomes
     * 0xFF7A1A.
     */
    static final Entry[] ENTRIES = {
            new Entry("jogar", 0, 0xFFFF7A1A, "Kawaki", "9kwk", "2nrt", "2skr"),
            new Entry("online", 4, 0xFF2BD9C4, "Boruto", "8brf", "2jry", "2tnd"),
            new Entry("graficos", 1, 0xFF8A6BFF, "Indra / lightning", "9ind", "5ssk", "3ssk"),
            new Entry("desempenho", 2, 0xFFFFD23A, "Delta / flash", "9dlt", "3mnt", "2skr"),
            new Entry("tela", 3, 0xFFE0263C, "Nanashi / crows", "9nns", "2itc", "3itc"),
            new Entry("controles", 4, 0xFF3AA8FF, "Ashura / electricity", "9asr", "2kks", "3kks"),
            new Entry("mods", 5, 0xFFA05BE0, "Jigen / purple", "9jgn", "2orc", "4orc"),
            new Entry("save", 6, 0xFF6FCB4A, "Hagoromo / wood", "9hgr", "3hsm", "2tnd"),
            new Entry("driver", ELEMENT_SAND, 0xFFE9B04E, "Koji / sand", "9kkj", "2gar", "3gar"),
            new Entry("sistema", 7, 0xFFE23B2E, "Isshiki / embers", "9ish", "3mdr", "2jry")
    };

    /**
     * Picks the sand() environment for ELEMENT_SAND and the numbered preset otherwise, then
     * adjusts that object in place and returns it.
     */
    static Environment environment(Entry entry, boolean emphasis, float heroYaw, boolean select) {
        Environment base;
        if (entry.element == ELEMENT_SAND) base = sand();
        else base = Environment.of(entry.element);
        // Sol e sombra giram juntos para um azimute fixo relativo à yaw do personagem.
        float az = (emphasis ? 3f : 5f) - heroYaw - base.sunAzimuth;
        // After this addition sunAzimuth equals the target minus heroYaw; with emphasis and
        // heroYaw 4 it ends at -1. Shadow azimuth moves by the same amount, keeping its offset
        // from the sun.
        base.sunAzimuth += az;
        base.shadowAzimuth += az;
        // The mask drops the alpha byte so rgb() receives only the colour channels.
        rgb(base.accent, entry.accent & 0xFFFFFF, 1f);
        if (emphasis) { base.gloss *= 0.72f; base.inkStrength *= 0.8f; }
        if (select) {
            // Chão acompanha o tom do horizonte; sombras mais fracas e ambiente de baixo com piso mínimo.
            float m = Math.max(base.horizon[0], Math.max(base.horizon[1], base.horizon[2])) + 0.001f;
            for (int i = 0; i < 3; i++) {
                base.floor[i] = base.horizon[i] * 0.3f / m + 0.2f;
                base.shadowTint[i] *= 0.3f;
                // Raises each ground ambient channel to at least 0.30 and never lowers one that is
                // already brighter.
                base.ambientGround[i] = Math.max(base.ambientGround[i], 0.30f);
            }
            base.gloss *= 0.3f;
            base.inkStrength *= 0.35f;
            base.ripple *= 0.5f;
        }
        return base;
    }

    /** Ambiente de areia, montado sobre o preset 2 do Environment. */
    private static Environment sand() {
        // Values not set here, such as any field beyond the listed ones, keep what preset 2
        // supplies.
        Environment e = Environment.of(2);
        e.name = "areia";
        rgb(e.zenith,    0x2B3F7A, 1f);
        rgb(e.horizon,   0xF0B070, 1f);
        rgb(e.haze,      0xFFD9A0, 0.9f);
        // Sun and shadow both start at azimuth -16, so environment() rotates them together from an
        // aligned start.
        e.sunAzimuth = -16f; e.sunElevation = 11f;
        rgb(e.sunLight, 0xFFCF8A, 9f);
        e.sunSize = 3.6f; e.sunGlow = 1.5f;
        e.stars = 0.05f;
        rgb(e.cloudLit,  0xFFD9A8, 1.2f); rgb(e.cloudDark, 0x7A5A78, 1f);
        e.cloudCover = 0.30f; e.cloudSoft = 0.16f;
        e.cloudScale = 1.5f;
        e.cloudSpeed = 1.3f;
        rgb(e.ridgeColor, 0x5A3520, 1f);
        e.ridgeHeight = 0.085f; e.ridgeFreq = 1.5f; e.ridgeJag = 0.30f; e.ridgeSeed = 0.41f;
        e.rays = 0.80f; e.fogDensity = 0.016f;
        rgb(e.floor, 0x2E1D12, 1f);
        rgb(e.ink,   0xE9B04E, 1f);
        e.gloss = 0.55f; e.inkStrength = 0.6f; e.ripple = 0.6f;
        e.keyAzimuth = 34f; e.keyElevation = 40f;
        rgb(e.keyLight, 0xFFF2DE, 1.15f);
        rgb(e.rimLight, 0xFFB45A, 2.4f);
        rgb(e.ambientSky, 0x9A86A8, 0.55f); rgb(e.ambientGround, 0xA87A4A, 0.40f);
        rgb(e.shadowTint, 0x4A3448, 1f);
        e.shadowAzimuth = -16f; e.shadowElevation = 42f;
        e.tintShadows[0] = 0.93f; e.tintShadows[1] = 0.90f; e.tintShadows[2] = 1f;
        e.tintHighlights[0] = 1f; e.tintHighlights[1] = 0.97f; e.tintHighlights[2] = 0.9f;
        e.saturation = 1.06f; e.bloom = 0.60f; e.bloomThreshold = 0.95f; e.vignette = 0.60f;
        rgb(e.particleA, 0xE9B46A, 1f); rgb(e.particleB, 0xFFE2B0, 1f);
        e.wind = 1.5f;
        return e;
    }

    /**
     * One menu section: element is an Environment preset number or ELEMENT_SAND, accent is ARGB,
     * and codes holds the character codes shown for that section.
     */
    static final class Entry {
        final String id;
        final int element;
        final int accent;
        final String about;
        final String[] codes;

        Entry(String id, int element, int accent, String about, String... codes) {
            this.id = id;
            this.element = element;
            this.accent = accent;
            this.about = about;
            this.codes = codes;
        }
    }
}
