package d2;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import util.Draw;
import util.Sound;

/**
 * The level map in 16-px cells and the camera over it. Cell codes: 0 free, 1 blocked, 2-79
 * waypoints, 105 and up script triggers. A map is the text file /map/LEVEL.txt, one command a
 * line: "size COLS ROWS", "fill COL ROW W H CODE", "path FIRST LAST COL ROW COL ROW" (codes
 * FIRST to LAST spread evenly along the segment) and "scenery|obstacle|sprite ID COL ROW" (its
 * position is the centre of that cell).
 */
public final class TileMap {

    public static final int tileWidth = 16;
    public static final int tileHeight = 16;
    public static int[][] cells = new int[0][0];
    public static int width;
    public static int height;
    public static int camX;
    public static int camY;
    public static int theme;
    private static Vector scenery = new Vector();
    private static final int[][] COLORS = {{0x2a3a2a, 0x556655}, {0x3a2a20, 0x6a5040}, {0x20203a, 0x505070}};

    public static void load(int level, Vector scenery, Vector obstacles, Vector sprites) {
        TileMap.scenery = scenery;
        Vector lines = Draw.readWords("/map/" + level + ".txt");
        for(int line = 0; line < lines.size(); line++) {
            Vector words = (Vector)lines.elementAt(line);
            String command = words.elementAt(0).toString();
            int[] n = new int[words.size()];
            for(int i = 1; i < n.length; i++) {
                n[i] = ((Integer)words.elementAt(i)).intValue();
            }
            if(command.equals("size")) {
                cells = new int[n[1]][n[2]];
                width = n[1] * tileWidth;
                height = n[2] * tileHeight;
            } else if(command.equals("fill")) {
                for(int c = n[1]; c < n[1] + n[3]; c++) {
                    for(int r = n[2]; r < n[2] + n[4]; r++) {
                        cells[c][r] = n[5];
                    }
                }
            } else if(command.equals("path")) {
                int steps = Math.max(1, n[2] - n[1]);
                for(int code = n[1]; code <= n[2]; code++) {
                    cells[n[3] + (n[5] - n[3]) * (code - n[1]) / steps][n[4] + (n[6] - n[4]) * (code - n[1]) / steps] = code;
                }
            } else {
                short[] entry = new short[]{(short)n[1], (short)(n[2] * tileWidth + tileWidth / 2), (short)(n[3] * tileHeight + tileHeight / 2)};
                (command.equals("sprite") ? sprites : command.equals("obstacle") ? obstacles : scenery).addElement(entry);
            }
        }
    }

    /** The code of the cell under x, y; outside the map counts as blocked. */
    public static int getTile(int x, int y) {
        if(x < 0 || y < 0 || x >= width || y >= height) {
            return 1;
        }
        return cells[x / tileWidth][y / tileHeight];
    }

    /** Puts x, y in the middle of the play view, keeping the view inside the map. */
    public static void follow(int x, int y) {
        camX = Math.max(0, Math.min(x - Sound.viewWidth / 2, width - Sound.viewWidth));
        camY = Math.max(0, Math.min(y - Sound.viewHeight / 2, height - Sound.viewHeight));
    }

    /** Draws the cells in view in the theme's placeholder colours, floor and walls, then the scenery sprites. */
    public static void paint(Graphics g) {
        g.setClip(0, 0, Sound.viewWidth, Sound.viewHeight);
        for(int c = Math.max(0, camX / tileWidth); c <= (camX + Sound.viewWidth) / tileWidth && c < cells.length; c++) {
            for(int r = Math.max(0, camY / tileHeight); r <= (camY + Sound.viewHeight) / tileHeight && r < cells[c].length; r++) {
                g.setColor(COLORS[theme][cells[c][r] == 1 ? 1 : 0]);
                g.fillRect(c * tileWidth - camX, r * tileHeight - camY, tileWidth, tileHeight);
            }
        }
        for(int i = 0; i < scenery.size(); i++) {
            ((Screen)scenery.elementAt(i)).paint(g, camX, camY);
        }
    }

    public static void clear() {
        cells = new int[0][0];
    }
}
