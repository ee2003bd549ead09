package d2;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The resource bank: per index a name, an image (decoded when loaded, freed when unloaded) and
 * the animation of the sprite with that id. Frames are {duration, srcX, srcY, w, h, offX, offY,
 * rect count, then layer, x, y, w, h per rect}, offsets and rects relative to the position.
 */
public final class ResourceBank {

    public String[] names;
    byte[][] data;
    Image[] images;
    short[][][][] animations;

    /** Reads the whole bank; with loadAll every image is decoded at once. */
    public static ResourceBank open(String path, boolean loadAll) {
        ResourceBank bank = new ResourceBank();
        try {
            DataInputStream in = new DataInputStream(ResourceBank.class.getResourceAsStream(path));
            int count = in.readShort();
            bank.names = new String[count];
            bank.data = new byte[count][];
            bank.images = new Image[count];
            bank.animations = new short[count][][][];
            for(int i = 0; i < count; i++) {
                bank.names[i] = in.readUTF();
                bank.data[i] = new byte[in.readInt()];
                in.readFully(bank.data[i]);
                bank.animations[i] = new short[in.readByte()][][];
                for(int a = 0; a < bank.animations[i].length; a++) {
                    short[][] frames = bank.animations[i][a] = new short[in.readByte()][];
                    for(int f = 0; f < frames.length; f++) {
                        short[] head = new short[8];
                        for(int k = 0; k < 8; k++) {
                            head[k] = in.readShort();
                        }
                        frames[f] = new short[8 + head[7] * 5];
                        System.arraycopy(head, 0, frames[f], 0, 8);
                        for(int k = 8; k < frames[f].length; k++) {
                            frames[f][k] = in.readShort();
                        }
                    }
                }
                if(loadAll) {
                    bank.load(i);
                }
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException("bank " + path + ": " + e);
        }
        return bank;
    }

    public void load(int index) {
        if(images[index] == null && data[index].length > 0) {
            images[index] = Image.createImage(data[index], 0, data[index].length);
        }
    }

    public void unloadResource(int index) {
        images[index] = null;
    }

    public void loadGroup(int[] group) {
        for(int i = 0; i < group.length; i++) {
            load(group[i]);
        }
    }

    public void unloadGroup(int[] group) {
        for(int i = 0; i < group.length; i++) {
            unloadResource(group[i]);
        }
    }

    public boolean isGroupLoaded(int[] group) {
        for(int i = 0; i < group.length; i++) {
            if(images[group[i]] == null) {
                return false;
            }
        }
        return true;
    }

    public void loadSprites(short[] indices) {
        for(int i = 0; i < indices.length; i++) {
            load(indices[i]);
        }
    }
}
