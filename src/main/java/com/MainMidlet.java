package com;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the canvas, shows it and runs its loop on its own thread. quit() ends the
 * MIDlet once the loop has stopped.
 */
public final class MainMidlet extends MIDlet {

    private static MainMidlet midlet;
    private GameCanvas canvas;

    protected void startApp() {
        if(canvas == null) {
            midlet = this;
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.running = false;
    }

    public static void quit() {
        midlet.notifyDestroyed();
    }
}
