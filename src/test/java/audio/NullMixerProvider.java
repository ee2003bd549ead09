/*
 * Stand-in for a sound card, for the tests only: a Java Sound mixer whose output line takes
 * the samples at the pace of real playback and discards them, so that MicroEmulator's MIDI
 * player can open and run on a machine without audio hardware.
 */
package audio;

import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Offers one mixer whose objects are all java.lang.reflect.Proxy instances answering calls by
 * method name, so only the calls a MIDI player makes get real answers.
 */
public class NullMixerProvider extends MixerProvider {

    /**
     * Mixer.Info's constructor is protected, hence the empty anonymous subclass.
     */
    private static final Mixer.Info INFO = new Mixer.Info("Null mixer", "tests", "discards what it plays", "1") {
    };
    /**
     * The only line type on offer; getSourceLineInfo and getLineInfo both return it.
     */
    private static final Line.Info LINE = new Line.Info(SourceDataLine.class);

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        // getLine ignores the requested info and builds a new line on each call; unlisted methods
        // such as open or close fall through to empty and do nothing.
        return (Mixer)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Mixer.class}, (proxy, method, args) -> {
            switch(method.getName()) {
                case "getMixerInfo":
                    return INFO;
                case "getSourceLineInfo":
                    return new Line.Info[]{LINE};
                case "isLineSupported":
                    // True when the requested class is SourceDataLine or one of its supertypes,
                    // such as DataLine; a request for Clip gets false.
                    return ((Line.Info)args[0]).getLineClass().isAssignableFrom(SourceDataLine.class);
                case "getLine":
                    return line();
                default:
                    return empty(method.getReturnType());
            }
        });
    }

    private static SourceDataLine line() {
        // One-element arrays let the handler lambda change the state it captures; each line keeps
        // its own format, 44.1 kHz 16-bit stereo until open supplies another.
        AudioFormat[] format = {new AudioFormat(44100, 16, 2, true, false)};
        boolean[] running = new boolean[1];
        return (SourceDataLine)Proxy.newProxyInstance(NullMixerProvider.class.getClassLoader(), new Class[]{SourceDataLine.class}, (proxy, method, args) -> {
            switch(method.getName()) {
                case "open":
                    format[0] = args != null && args.length > 0 ? (AudioFormat)args[0] : format[0];
                    return null;
                case "getFormat":
                    return format[0];
                case "getBufferSize":
                case "available":
                    return 4096;
                case "start":
                case "stop":
                    running[0] = method.getName().equals("start");
                    return null;
                case "isRunning":
                case "isActive":
                case "isOpen":
                    // isOpen is always true; isRunning and isActive follow the last start or stop.
                    return running[0] || method.getName().equals("isOpen");
                case "getLineInfo":
                    return LINE;
                case "write":
                    // Sleeps for the playing time of the bytes and reports them all as written:
                    // 4096 bytes in the default format's 4-byte frames at 44100 frames a second
                    // give 4096000 / 176400, cut to 23 ms.
                    Thread.sleep((long)((Integer)args[2] * 1000 / (format[0].getFrameSize() * format[0].getFrameRate())));
                    return args[2];
                default:
                    return empty(method.getReturnType());
            }
        });
    }

    /**
     * Default results by return type, so no primitive return gets null; a Control lookup throws
     * IllegalArgumentException, as getControl does for an unsupported type.
     */
    private static Object empty(Class type) {
        if(type == boolean.class) {
            return false;
        } else if(type == int.class) {
            return 0;
        } else if(type == long.class) {
            return 0L;
        } else if(type == float.class) {
            return 0f;
        } else if(type.isArray()) {
            return java.lang.reflect.Array.newInstance(type.getComponentType(), 0);
        } else if(type == Control.class) {
            throw new IllegalArgumentException("no controls");
        }
        return null;
    }
}
