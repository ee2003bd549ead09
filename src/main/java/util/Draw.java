package util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing on the screen's Graphics: the numbered images /img/N.png cut by source rectangle,
 * strings, digit strips, lines, rects and a clip stack; text layout; small maths; and the data
 * file with its string table and string groups.
 */
public final class Draw {

    public static Graphics graphics;
    public static DataInputStream dataFile;
    public static String[] stringTable;
    public static Image[] images = new Image[27];
    public static int background;
    private static final int[][] clips = new int[8][];
    private static int clipDepth;
    private static final Random rand = new Random();

    /** Drops every numbered image and the clip stack. */
    public static void reset() {
        for(int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        clipDepth = 0;
    }

    public static Image loadImage(int n) {
        if(images[n] == null) {
            try {
                images[n] = Image.createImage("/img/" + n + ".png");
            } catch (IOException e) {
                log("image " + n + ": " + e);
            }
        }
        return images[n];
    }

    public static void freeImage(int n) {
        images[n] = null;
    }

    /** The image that the frames of the loading and logo states are drawn over. */
    public static void setBackground(int n) {
        background = n;
    }

    /** Starts drawing a layer: the clip is the whole screen again. */
    public static void beginFrame() {
        resetClip();
    }

    /** Ends a screen's drawing: the numbered images it used are freed. */
    public static void endFrame() {
        for(int i = 0; i < images.length; i++) {
            if(i != background) {
                images[i] = null;
            }
        }
    }

    public static void clearScreen(Graphics g, int color) {
        g.setClip(0, 0, Sound.screenWidth, Sound.screenHeight);
        g.setColor(color);
        g.fillRect(0, 0, Sound.screenWidth, Sound.screenHeight);
    }

    /** Draws the w x h part at srcX, srcY of numbered image n at x, y, with a Sprite transform. */
    public static void drawClip(int n, int x, int y, int w, int h, int srcX, int srcY, int transform) {
        drawClipTo(graphics, n, x, y, w, h, srcX, srcY, transform, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawClipTo(Graphics g, int n, int x, int y, int w, int h, int srcX, int srcY, int transform, int anchor) {
        Image image = loadImage(n);
        if(image == null || w <= 0 || h <= 0) {
            return;
        }
        w = Math.min(w, image.getWidth() - srcX);
        h = Math.min(h, image.getHeight() - srcY);
        if(w > 0 && h > 0) {
            g.drawRegion(image, srcX, srcY, w, h, transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }

    /** Fills a rectangle of an off-screen image, as before redrawing a part of it. */
    public static void drawImageTo(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static void fillRect(int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    public static void drawRect(int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.drawRect(x, y, w, h);
    }

    public static void drawLine(int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public static void clipRect(int x, int y, int w, int h) {
        graphics.clipRect(x, y, w, h);
    }

    public static void resetClip() {
        clipDepth = 0;
        graphics.setClip(0, 0, Sound.screenWidth, Sound.screenHeight);
    }

    /** Narrows the clip to a rectangle until popClip gives the previous one back. */
    public static void pushClip(int x, int y, int w, int h) {
        clips[clipDepth++] = new int[]{graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
        graphics.clipRect(x, y, w, h);
    }

    public static void popClip() {
        int[] clip = clips[--clipDepth];
        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    public static int stringWidth(String text) {
        return Font.font.stringWidth(text);
    }

    public static void drawString(String text, int x, int y, int color) {
        graphics.setFont(Font.font);
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws text in grey at the brightness colors[1] (0-255), the fade's alpha, added to colors[0]. */
    public static void drawStringColor(Graphics g, String text, int x, int y, int[] colors) {
        g.setFont(Font.font);
        g.setColor(colors[0] | colors[1] * 0x010101);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws value from the digit strip of image n (digit d at srcX + d * digitW, srcY), centred
     * in the rect x, y, w, h, with gap px between digits.
     */
    public static void drawNumber(int n, int value, int x, int y, int w, int h, int digitW, int digitH, int srcX, int srcY, int gap) {
        String digits = String.valueOf(Math.abs(value));
        int left = x + (w - digits.length() * (digitW + gap) + gap) / 2;
        for(int i = 0; i < digits.length(); i++) {
            drawClip(n, left + i * (digitW + gap), y + (h - digitH) / 2, digitW, digitH, srcX + (digits.charAt(i) - '0') * digitW, srcY, 0);
        }
    }

    /** Wraps each line from first on to width less indent; a null line is skipped. */
    public static String[] wrapText(String[] lines, int width, boolean keepBlank, int first, int indent, boolean split) {
        Vector out = new Vector();
        for(int i = first; i < lines.length; i++) {
            if(lines[i] == null) {
                continue;
            }
            String[] wrapped = wrapParagraph(lines[i], width - indent, split);
            for(int j = 0; j < wrapped.length; j++) {
                out.addElement(wrapped[j]);
            }
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    /** Breaks text into lines no wider than width; '\n' (with split) starts a new line. */
    public static String[] wrapParagraph(String text, int width, boolean split) {
        Vector out = new Vector();
        int start = 0;
        for(int i = 0; i <= text.length(); i++) {
            boolean end = i == text.length();
            if(end || split && text.charAt(i) == '\n') {
                out.addElement(text.substring(start, i));
                start = i + 1;
            } else if(stringWidth(text.substring(start, i + 1)) > width && i > start) {
                out.addElement(text.substring(start, i));
                start = i;
            }
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    /**
     * Draws the lines from line offset on inside a box of height px, gap px apart. True once the
     * last line shows.
     */
    public static boolean scrollText(String[] lines, int x, int y, int height, int gap, int offset, int color) {
        int step = Font.charHeight + gap;
        int fit = (height + gap) / step;
        for(int i = 0; i < fit && offset + i < lines.length; i++) {
            drawString(lines[offset + i], x, y + i * step, color);
        }
        return offset + fit >= lines.length;
    }

    /** A random int from lo to hi, both included. */
    public static int random(int lo, int hi) {
        return lo + (rand.nextInt() & 0x7fffffff) % (hi - lo + 1);
    }

    /** x on the line from x1, y1 to x2, y2 at height y. */
    public static int lerpX(int y, int x1, int y1, int x2, int y2) {
        return y2 == y1 ? x2 : x1 + (x2 - x1) * (y - y1) / (y2 - y1);
    }

    /** y on the line from x1, y1 to x2, y2 at x. */
    public static int lerpY(int x, int x1, int y1, int x2, int y2) {
        return x2 == x1 ? y2 : y1 + (y2 - y1) * (x - x1) / (x2 - x1);
    }

    public static boolean pointInRect(int px, int py, int x, int y, int w, int h) {
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    public static int[] mergeTwoGroups(int[] a, int[] b) {
        return mergeFourGroups(a, b, new int[0], new int[0]);
    }

    public static int[] mergeThreeGroups(int[] a, int[] b, int[] c) {
        return mergeFourGroups(a, b, c, new int[0]);
    }

    public static int[] mergeFourGroups(int[] a, int[] b, int[] c, int[] d) {
        int[] all = new int[a.length + b.length + c.length + d.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        System.arraycopy(c, 0, all, a.length + b.length, c.length);
        System.arraycopy(d, 0, all, a.length + b.length + c.length, d.length);
        return all;
    }

    public static DataInputStream openFile(String path) {
        return new DataInputStream(Draw.class.getResourceAsStream(path));
    }

    /**
     * Reads the next string group: its number, a count, then one string-table index per string.
     * Null when the next group has another number.
     */
    public static String[] readStrings(DataInputStream in, int group) {
        try {
            if(in.readByte() != group) {
                return null;
            }
            String[] strings = new String[in.readShort()];
            for(int i = 0; i < strings.length; i++) {
                strings[i] = stringTable[in.readShort()];
            }
            return strings;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The lines of the UTF-8 text file at path, each as its words separated by spaces: numbers as
     * Integer, the rest as String. Blank lines and lines starting with # are left out.
     */
    public static Vector readWords(String path) {
        Vector lines = new Vector();
        try {
            DataInputStream in = openFile(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int c;
            while((c = in.read()) != -1) {
                bytes.write(c);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            Vector words = new Vector();
            int start = 0;
            for(int i = 0; i <= text.length(); i++) {
                char ch = i == text.length() ? '\n' : text.charAt(i);
                if(ch == ' ' || ch == '\n' || ch == '\r') {
                    if(i > start) {
                        String word = text.substring(start, i);
                        try {
                            words.addElement(Integer.valueOf(word));
                        } catch (NumberFormatException e) {
                            words.addElement(word);
                        }
                    }
                    start = i + 1;
                    if(ch == '\n' && words.size() > 0) {
                        if(!words.elementAt(0).toString().startsWith("#")) {
                            lines.addElement(words);
                        }
                        words = new Vector();
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(path + ": " + e);
        }
        return lines;
    }

    public static void log(String message) {
        System.out.println(message);
    }
}
