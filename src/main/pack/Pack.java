/*
 * Build step: packs the readable files of this folder into the binaries the game opens.
 * blank.txt -> blank placeholder images (one flat colour each) and silent MIDI music files;
 * bank.txt -> /ks.bin; data.txt -> /dat/data.dat. Run as: java Pack.java SOURCE_DIR OUTPUT_DIR
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

public class Pack {

    static File out;

    public static void main(String[] args) throws Exception {
        File in = new File(args[0]);
        out = new File(args[1]);
        for (String[] w : lines(new File(in, "blank.txt"))) {
            if (w[0].equals("image")) {
                Files.write(target(w[1]).toPath(), png(Integer.parseInt(w[2]), Integer.parseInt(w[3]), w[1].hashCode()));
            } else if (w[0].equals("music")) {
                Sequence silence = new Sequence(Sequence.PPQ, 24);
                silence.createTrack().add(new MidiEvent(new MetaMessage(0x2f, new byte[0], 0), 96));
                MidiSystem.write(silence, 0, target(w[1]));
            }
        }
        bank(lines(new File(in, "bank.txt")));
        data(lines(new File(in, "data.txt")));
    }

    static File target(String path) {
        File file = new File(out, path);
        file.getParentFile().mkdirs();
        return file;
    }

    static List<String[]> lines(File file) throws IOException {
        List<String[]> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                lines.add(line.split(" +"));
            }
        }
        return lines;
    }

    /** A blank w x h PNG in one opaque colour taken from seed. */
    static byte[] png(int w, int h, int seed) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int color = 0x404040 | seed & 0x3f3f3f;
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                image.setRGB(x, y, color);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static int[] ints(String[] w, int from) {
        int[] n = new int[w.length - from];
        for (int i = 0; i < n.length; i++) {
            n[i] = Integer.parseInt(w[from + i]);
        }
        return n;
    }

    /**
     * "entry ID NAME W H OX OY": an image W x H whose point OX, OY is the sprite's position.
     * "action FIRST[-LAST] FRAMES TICKS": those actions get FRAMES frames of TICKS ticks, each
     * drawing the whole image. "rect LAYER X Y W H [FROM]": a rectangle in image coordinates in
     * every frame from FROM on of the last action line's actions (action 0 before the
     * first); an entry starts with one action of one frame of one tick.
     */
    static void bank(List<String[]> lines) throws IOException {
        List<String[]> entries = new ArrayList<>();
        List<List<List<List<int[]>>>> anims = new ArrayList<>();
        List<int[]> last = new ArrayList<>();
        for (String[] w : lines) {
            if (w[0].equals("entry")) {
                entries.add(w);
                List<int[]> frame = new ArrayList<>();
                frame.add(new int[]{1});
                anims.add(new ArrayList<>(List.of(new ArrayList<>(List.of(frame)))));
                last.clear();
                last.add(new int[]{0});
            } else if (w[0].equals("action")) {
                String[] range = w[1].split("-");
                int first = Integer.parseInt(range[0]);
                int lastAction = Integer.parseInt(range[range.length - 1]);
                List<List<List<int[]>>> actions = anims.get(anims.size() - 1);
                last.clear();
                for (int a = first; a <= lastAction; a++) {
                    while (actions.size() <= a) {
                        actions.add(new ArrayList<>());
                    }
                    actions.get(a).clear();
                    for (int f = 0; f < Integer.parseInt(w[2]); f++) {
                        List<int[]> frame = new ArrayList<>();
                        frame.add(new int[]{Integer.parseInt(w[3])});
                        actions.get(a).add(frame);
                    }
                    last.add(new int[]{a});
                }
            } else if (w[0].equals("rect")) {
                int[] n = ints(w, 1);
                List<List<List<int[]>>> actions = anims.get(anims.size() - 1);
                for (int[] a : last) {
                    List<List<int[]>> frames = actions.get(a[0]);
                    for (int f = n.length > 5 ? n[5] : 0; f < frames.size(); f++) {
                        frames.get(f).add(n);
                    }
                }
            }
        }
        DataOutputStream data = new DataOutputStream(new FileOutputStream(target("ks.bin")));
        data.writeShort(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            String[] e = entries.get(i);
            if (Integer.parseInt(e[1]) != i) {
                throw new IOException("bank entry " + e[1] + " out of order");
            }
            int[] n = ints(e, 3);
            byte[] image = png(n[0], n[1], i * 0x2f1d37);
            data.writeUTF(e[2]);
            data.writeInt(image.length);
            data.write(image);
            List<List<List<int[]>>> actions = anims.get(i);
            data.writeByte(actions.size());
            for (List<List<int[]>> frames : actions) {
                data.writeByte(frames.size());
                for (List<int[]> frame : frames) {
                    for (int v : new int[]{frame.get(0)[0], 0, 0, n[0], n[1], -n[2], -n[3], frame.size() - 1}) {
                        data.writeShort(v);
                    }
                    for (int[] r : frame.subList(1, frame.size())) {
                        for (int v : new int[]{r[0], r[1] - n[2], r[2] - n[3], r[3], r[4]}) {
                            data.writeShort(v);
                        }
                    }
                }
            }
        }
        data.close();
    }

    /**
     * "table byte|short|int NAME D1 D2 [D3]" then the rows, D3 of them per block for three
     * dimensions; "group N" then one string a line up to "end". Every group string goes into the
     * string table written first; tables and groups follow in file order.
     */
    static void data(List<String[]> lines) throws IOException {
        List<String> strings = new ArrayList<>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(body);
        for (int i = 0; i < lines.size(); i++) {
            String[] w = lines.get(i);
            if (w[0].equals("table")) {
                int[] dims = ints(w, 3);
                int rows = dims.length == 3 ? dims[0] * dims[1] : dims[0];
                for (int d : dims) {
                    data.writeByte(d);
                }
                for (int r = 0; r < rows; r++) {
                    int[] row = ints(lines.get(++i), 0);
                    if (row.length != dims[dims.length - 1]) {
                        throw new IOException("table " + w[2] + " row " + r + " has " + row.length + " cells");
                    }
                    for (int v : row) {
                        if (w[1].equals("byte")) {
                            data.writeByte(v);
                        } else if (w[1].equals("short")) {
                            data.writeShort(v);
                        } else {
                            data.writeInt(v);
                        }
                    }
                }
            } else if (w[0].equals("group")) {
                List<Integer> indices = new ArrayList<>();
                while (!lines.get(++i)[0].equals("end")) {
                    String text = String.join(" ", lines.get(i));
                    if (!strings.contains(text)) {
                        strings.add(text);
                    }
                    indices.add(strings.indexOf(text));
                }
                data.writeByte(Integer.parseInt(w[1]));
                data.writeShort(indices.size());
                for (int index : indices) {
                    data.writeShort(index);
                }
            }
        }
        DataOutputStream file = new DataOutputStream(new FileOutputStream(target("dat/data.dat")));
        file.writeByte(strings.size());
        for (String s : strings) {
            file.writeUTF(s);
        }
        file.write(body.toByteArray());
        file.close();
    }
}
