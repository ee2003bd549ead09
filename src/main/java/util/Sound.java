package util;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music through MIDP's media API: one music Player at a time, loaded by file name (MIDI files
 * named *.dot), kept while it is the current track. Also the screen and play-view sizes.
 */
public final class Sound {

    public static final int screenWidth = 240;
    public static final int screenHeight = 320;
    public static int viewWidth = 240;
    /** The play view above the 72-px HUD is 252 px tall; paint widens it to the screen while the HUD is drawn. */
    public static int viewHeight = 252;
    public static int volume;
    public static int musicVolume;
    public static int defaultVolume = 100;
    public static int defaultMusicVolume = 100;
    public static boolean musicOn;
    /** Volume of the music in percent: 0, 33, 66 or 99. */
    public static int musicLevel = 66;
    public static int musicTrack;
    public static Player player;
    public static String playerName;
    /** Set while update holds the music back (pause or hidden canvas). */
    public static boolean held;
    private static Tickable listener;

    public static void init(byte tracks) {
        musicTrack = tracks - 1;
        musicOn = false;
        held = false;
    }

    public static void setListener(Tickable tickable) {
        listener = tickable;
    }

    /** Makes name the current track, ready to start; loops -1 repeats for ever. */
    public static void load(String name, int loops) {
        if(name.equals(playerName) && player != null) {
            return;
        }
        release();
        try {
            InputStream in = Sound.class.getResourceAsStream("/" + name);
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.setLoopCount(loops);
            player.prefetch();
            playerName = name;
        } catch (Exception e) {
            Draw.log("music " + name + ": " + e);
            player = null;
        }
    }

    /** Loads name and starts it at musicLevel; does nothing while music is off. */
    public static void play(String name, int loops) {
        if(!musicOn) {
            return;
        }
        load(name, loops);
        held = false;
        setTrack(musicTrack, musicLevel);
        start();
    }

    private static void start() {
        try {
            if(player != null && player.getState() != Player.STARTED) {
                player.start();
            }
        } catch (Exception e) {
            Draw.log("music: " + e);
        }
    }

    private static void halt() {
        try {
            if(player != null && player.getState() == Player.STARTED) {
                player.stop();
            }
        } catch (Exception e) {
            Draw.log("music: " + e);
        }
    }

    /** Runs after every tick: music that has been switched off stops. */
    public static void stop() {
        if(!musicOn) {
            halt();
        }
    }

    /** Holds the music back while the game is paused or hidden. */
    public static void update() {
        if(player != null && player.getState() == Player.STARTED) {
            held = true;
            halt();
        }
    }

    /** Starts the music that update held back. */
    public static void resume() {
        if(held && musicOn) {
            held = false;
            start();
        }
    }

    public static void setTrack(int track, int level) {
        musicTrack = track;
        if(player != null) {
            VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
            if(control != null) {
                control.setLevel(level);
            }
        }
    }

    public static void release() {
        if(player != null) {
            player.close();
        }
        player = null;
        playerName = null;
    }

    /** The image at path, or at fallback when path cannot be read; log reports a miss of both. */
    public static Image loadImage(String path, String fallback, boolean log) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            try {
                return Image.createImage(fallback);
            } catch (IOException e2) {
                if(log) {
                    Draw.log("image " + path + ": " + e2);
                }
                return null;
            }
        }
    }
}
