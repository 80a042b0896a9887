package com.rallato.launcher;

import java.awt.Font;
import java.io.InputStream;

/** Bundled UI typeface, falling back to SansSerif when the resource cannot be loaded. */
final class RallatoTypography {
    /**
     * The typeface is loaded once, when the class initializes.
     */
    private static final Font FACE = load();
    private RallatoTypography() {}

    static Font font(int style, float size) { return FACE.deriveFont(style, size); }

    private static Font load() {
        try (InputStream input = RallatoTypography.class.getResourceAsStream("/ui-body.ttf")) {
            // createFont yields a 1-point font, so callers always size it through font().
            if (input != null) return Font.createFont(Font.TRUETYPE_FONT, input);
        } catch (Exception ignored) {}
        return new Font(Font.SANS_SERIF, Font.PLAIN, 16);
    }
}
