package d2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays the animation of one bank sprite: actions (a menu's pages) of frames shown for a number
 * of ticks, drawn at a position, with rectangles per layer in each frame.
 */
public class Screen {

    public ResourceBank bank;
    public int id;
    public int x;
    public int y;
    public boolean visible = true;
    private int action;
    private int frame;
    private int tick;

    /** With load set the sprite's image is decoded now. */
    public Screen(ResourceBank bank, int id, boolean load) {
        this.bank = bank;
        this.id = id;
        if(load) {
            bank.load(id);
        }
    }

    /** Starts action at x, y. The flag the callers pass changes nothing here. */
    public void setup(int action, int x, int y, boolean flag) {
        setAction(action);
        setPosition(x, y);
    }

    private short[][] frames() {
        return bank.animations[id][action];
    }

    private short[] current() {
        return frames()[frame];
    }

    /** Restarts the animation with action. */
    public void setAction(int action) {
        this.action = action;
        frame = 0;
        tick = 0;
    }

    /** Keeps the running animation when the action is unchanged. */
    public void changeAction(int action) {
        if(action != this.action) {
            setAction(action);
        }
    }

    public int getAction() {
        return action;
    }

    public void setFrame(int frame) {
        this.frame = Math.max(0, Math.min(frame, frames().length - 1));
    }

    public int getFrame() {
        return frame;
    }

    public void setFrameTick(int tick) {
        this.tick = tick;
    }

    public int getFrameTick() {
        return tick;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * One tick. True when the animation has played to its end: looping it starts again,
     * otherwise it stays on its last frame and keeps answering true.
     */
    public boolean animate(boolean loop) {
        short[][] frames = frames();
        if(++tick < frames[frame][0]) {
            return false;
        }
        tick = 0;
        if(frame + 1 < frames.length) {
            frame++;
            return false;
        }
        if(loop) {
            frame = 0;
        }
        return true;
    }

    public void preloadAction(int action) {
        bank.load(id);
    }

    /** Draws the current frame at the position less camX, camY; an unloaded image draws nothing. */
    public void paint(Graphics g, int camX, int camY) {
        Image image = bank.images[id];
        short[] f = current();
        if(image != null && f[3] > 0) {
            g.drawRegion(image, f[1], f[2], f[3], f[4], 0, x + f[5] - camX, y + f[6] - camY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void draw(Graphics g) {
        paint(g, 0, 0);
    }

    public void dispose() {
        bank = null;
    }

    /**
     * Writes this frame's rectangles of layer into rects from offset on, as x, y, w, h from the
     * position, and returns how many there are.
     */
    public int getBoxes(int[] rects, int layer, int offset) {
        return copyRects(current(), x, y, rects, layer, offset, -1);
    }

    /** The index-th rectangle of layer in the first frame of action page. */
    public void getRect(int[] rect, int layer, int page, int index) {
        copyRects(bank.animations[id][page][0], x, y, rect, layer, 0, index);
    }

    private static int copyRects(short[] f, int x, int y, int[] rects, int layer, int offset, int only) {
        int count = 0;
        for(int k = 8; k < f.length; k += 5) {
            if(f[k] == layer) {
                if(only < 0 || count == only) {
                    int at = offset + (only < 0 ? count * 4 : 0);
                    rects[at] = x + f[k + 1];
                    rects[at + 1] = y + f[k + 2];
                    rects[at + 2] = f[k + 3];
                    rects[at + 3] = f[k + 4];
                }
                count++;
            }
        }
        return count;
    }
}
