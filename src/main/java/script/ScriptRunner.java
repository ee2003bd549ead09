package script;

import java.util.Vector;

import com.GameScene;

import util.Draw;

/**
 * The level scripts of /script/scripts.txt. A script starts with "script ID EVENT ARGS..." and
 * runs when the event fires with those leading arguments; its "if VAR VALUE" lines must all hold
 * (the handler checks them); every other line is a command "CODE ARGS...", numbers or words. A
 * loaded script runs once. One script runs at a time, the others wait in turn; a command follows
 * the previous one once the handler is done with it.
 */
public final class ScriptRunner {

    public static int[] vars = new int[32];
    private static GameScene handler;
    private static Vector loaded = new Vector();
    private static Vector queue = new Vector();
    private static Script running;
    private static int next;

    private static final class Script {
        int id;
        int event;
        int[] args;
        Vector conditions = new Vector();
        Vector commands = new Vector();
        boolean repeat;
    }

    public static void setHandler(GameScene scene) {
        handler = scene;
    }

    /** Forgets the loaded scripts and the variables. */
    public static void reset() {
        stopAll();
        loaded.removeAllElements();
        vars = new int[vars.length];
    }

    /** Stops the running script and drops the waiting ones. */
    public static void stopAll() {
        queue.removeAllElements();
        running = null;
    }

    /** Adds the scripts with the given ids; with repeat set they may run again. */
    public static void load(byte[] ids, boolean repeat) {
        Vector lines = Draw.readWords("/script/scripts.txt");
        Script script = null;
        for(int line = 0; line < lines.size(); line++) {
            Vector words = (Vector)lines.elementAt(line);
            if(words.elementAt(0).equals("script")) {
                script = null;
                for(int i = 0; i < ids.length; i++) {
                    if(ids[i] == ((Integer)words.elementAt(1)).intValue()) {
                        script = new Script();
                        script.id = ids[i];
                        script.event = ((Integer)words.elementAt(2)).intValue();
                        script.args = new int[words.size() - 3];
                        for(int k = 0; k < script.args.length; k++) {
                            script.args[k] = ((Integer)words.elementAt(3 + k)).intValue();
                        }
                        script.repeat = repeat;
                        loaded.addElement(script);
                    }
                }
            } else if(script != null) {
                if(words.elementAt(0).equals("if")) {
                    words.removeElementAt(0);
                    script.conditions.addElement(words);
                } else {
                    script.commands.addElement(words);
                }
            }
        }
    }

    /** Queues the scripts that wait for this event with these arguments; true when one did. */
    public static boolean trigger(int type, Vector args) {
        boolean taken = false;
        for(int i = 0; i < loaded.size(); i++) {
            Script script = (Script)loaded.elementAt(i);
            if(script.event != type || script.args.length > args.size()) {
                continue;
            }
            boolean match = true;
            for(int k = 0; k < script.args.length; k++) {
                match &= ((Integer)args.elementAt(k)).intValue() == script.args[k];
            }
            for(int k = 0; match && k < script.conditions.size(); k++) {
                match = handler.check((short)script.id, (Vector)script.conditions.elementAt(k));
            }
            if(match) {
                if(!script.repeat) {
                    loaded.removeElementAt(i--);
                }
                queue.addElement(script);
                taken = true;
            }
        }
        return taken;
    }

    /**
     * Runs the commands that can run now: the next one starts once the handler is done with the
     * last. True when no script is running or waiting.
     */
    public static boolean isFinished() {
        while(true) {
            if(running == null) {
                if(queue.size() == 0) {
                    return true;
                }
                running = (Script)queue.elementAt(0);
                queue.removeElementAt(0);
                next = 0;
            }
            if(next > 0 && !handler.isDone()) {
                return false;
            }
            if(next >= running.commands.size()) {
                running = null;
                continue;
            }
            Vector words = (Vector)running.commands.elementAt(next++);
            Vector args = new Vector();
            for(int k = 1; k < words.size(); k++) {
                args.addElement(words.elementAt(k));
            }
            handler.execute((short)((Integer)words.elementAt(0)).intValue(), args);
        }
    }
}
