/*
 * Stand-in for libpag's PAGText (libpag is a native renderer whose .so files cannot load on a host
 * JVM): a text document (string, fill colour, style runs) that callers read, edit and hand back.
 * Style presets are kept as character style runs over ranges of the text; nothing is drawn.
 */
package org.libpag;

public class PAGText {
    public String text;
    public int fillColor;
    public CharacterStyleRun[] characterStyleRuns = new CharacterStyleRun[0];
    public ParagraphStyleRun[] paragraphStyleRuns = new ParagraphStyleRun[0];

    PAGText(String text, int fillColor) {
        this.text = text;
        this.fillColor = fillColor;
    }

    /**
     * The style of the first character style run, or of the whole text when there is none; null
     * when there is no text.
     */
    public StylePreset extractStylePreset() {
        if (text == null) return null;
        boolean hasRun = characterStyleRuns != null && characterStyleRuns.length > 0 && characterStyleRuns[0] != null;
        return new StylePreset(hasRun ? characterStyleRuns[0].style.copy() : new CharacterStyle(fillColor));
    }

    /** Adds a character style run with the preset's character style, clipped to the text. */
    public void applyTextStylePreset(StylePreset preset, int start, int length) {
        if (text == null || preset == null || preset.characterStyle == null) return;
        int from = Math.max(0, start);
        int to = (int) Math.min(text.length(), (long) start + length);
        if (to <= from) return;
        CharacterStyleRun[] runs = characterStyleRuns != null ? characterStyleRuns : new CharacterStyleRun[0];
        CharacterStyleRun[] added = new CharacterStyleRun[runs.length + 1];
        System.arraycopy(runs, 0, added, 0, runs.length);
        added[runs.length] = new CharacterStyleRun(from, to - from, preset.characterStyle.copy());
        characterStyleRuns = added;
    }

    PAGText copy() {
        PAGText copy = new PAGText(text, fillColor);
        if (characterStyleRuns != null) {
            copy.characterStyleRuns = new CharacterStyleRun[characterStyleRuns.length];
            for (int i = 0; i < characterStyleRuns.length; i++) {
                CharacterStyleRun run = characterStyleRuns[i];
                copy.characterStyleRuns[i] = run == null ? null : new CharacterStyleRun(run.start, run.length, run.style.copy());
            }
        }
        if (paragraphStyleRuns != null) copy.paragraphStyleRuns = paragraphStyleRuns.clone();
        return copy;
    }

    /** Styles that can be applied to ranges of a text. */
    public static final class StylePreset {
        public CharacterStyle characterStyle;

        StylePreset(CharacterStyle characterStyle) {
            this.characterStyle = characterStyle;
        }
    }

    public static final class CharacterStyle {
        final int fillColor;
        public boolean hasBackgroundColor;
        public boolean hasBackgroundAlpha;
        public int backgroundAlpha = 255;

        CharacterStyle(int fillColor) {
            this.fillColor = fillColor;
        }

        CharacterStyle copy() {
            CharacterStyle copy = new CharacterStyle(fillColor);
            copy.hasBackgroundColor = hasBackgroundColor;
            copy.hasBackgroundAlpha = hasBackgroundAlpha;
            copy.backgroundAlpha = backgroundAlpha;
            return copy;
        }
    }

    /** A character style over length characters from start. */
    public static final class CharacterStyleRun {
        final int start;
        final int length;
        final CharacterStyle style;

        CharacterStyleRun(int start, int length, CharacterStyle style) {
            this.start = start;
            this.length = length;
            this.style = style;
        }
    }

    /** The stand-in format has no paragraph styles, so these runs are only ever cleared. */
    public static final class ParagraphStyleRun {
        private ParagraphStyleRun() {
        }
    }
}
