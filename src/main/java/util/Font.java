package util;

/**
 * Metrics of the font Draw writes with: the system's small plain font. Every Chinese character
 * is one charWidth wide.
 */
public final class Font {

    public static final javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM, javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL);
    public static final int charWidth = font.charWidth('\u4e2d');
    public static final int charHeight = font.getHeight();
    public static final int height = charHeight;
}
