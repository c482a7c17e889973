package tortatro;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import static org.junit.Assert.fail;

/**
 * What a test does with the running game (see InPhone): press the phone's keys, wait for the game
 * loop, read what it shows. This class is loaded by the MIDlet's class loader, which rewrites
 * class files of the Java 5 era: no lambdas here or in the tests.
 */
abstract class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /**
     * The tortatro.port system property must be set: without it Integer.getInteger gives null, and
     * intValue then fails this class's initialisation.
     */
    static final int PORT = Integer.getInteger("tortatro.port").intValue();

    /** A condition the test waits for. */
    abstract boolean met();

    /** What a timed-out wait reports of the game. */
    public String toString() {
        return "screen " + GameScreen.screenId + ", mode " + GameScreen.mode + ", dialog '" + dialog() + "'";
    }

    static void await(String what, Phone condition) {
        await(what, condition, 15000);
    }

    static void await(String what, Phone condition, long millis) {
        if (!holds(condition, millis)) {
            fail("timed out waiting until " + what + " (" + condition + ")");
        }
    }

    /** Whether the condition holds within the time. */
    private static boolean holds(Phone condition, long millis) {
        // The condition is checked before the deadline, so one that already holds passes even with
        // 0 millis. Otherwise it is checked again every 50 ms.
        long end = System.currentTimeMillis() + millis;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as an error rather than as an early return.
                throw new RuntimeException(e);
            }
        }
        return true;
    }

    /**
     * The game loop acts on a frame's keys and taps in the frame's first milliseconds, then clears
     * them, draws and waits (a frame is at least 80 ms): a key pressed while it acts could be
     * cleared unread, so keys and taps go in while it draws or waits, and count as taken once the
     * next frame has acted on them.
     */
    private static final Phone BETWEEN_FRAMES = new Phone() {
        boolean met() {
            // With input going in only 20-70 ms into a frame, and frames lasting at least 80 ms,
            // input lands at least 10 ms before the next frame acts. pendingAction back at -1 and
            // the pointer at 0,0 show the earlier input was cleared.
            long inFrame = System.currentTimeMillis() - frameStart();
            return inFrame >= 20 && inFrame < 70 && GameScreen.pendingAction == -1 && GameScreen.pointerX == 0
                    && GameScreen.pointerY == 0;
        }
    };

    private static long frameStart() {
        return ((Long) get(GameScreen.class, null, "frameStartTime")).longValue();
    }

    private static void awaitFrameAfter(final long frame, String what) {
        await(what, new Phone() {
            boolean met() {
                // A new frameStartTime shows that a frame began after the input. The
                // between-frames check then shows that this frame has acted on the input and
                // cleared it.
                return frameStart() != frame && BETWEEN_FRAMES.met();
            }
        });
    }

    /** Presses and releases each key, each once the game loop acted on the one before it. */
    static void press(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            await("the game loop between frames", BETWEEN_FRAMES);
            long frame = frameStart();
            GameScreen.instance.keyPressed(codes[i]);
            awaitFrameAfter(frame, "key " + codes[i] + " is taken");
            // The key is released only after a frame has acted on it, so the game always sees it
            // held.
            GameScreen.instance.keyReleased(codes[i]);
        }
    }

    /** Taps the screen at x, y, as press does a key. */
    static void tap(int x, int y) {
        await("the game loop between frames", BETWEEN_FRAMES);
        long frame = frameStart();
        GameScreen.instance.pointerPressed(x, y);
        // Press and release both go in before the frame acts, unlike press, which holds its key
        // across a frame.
        GameScreen.instance.pointerReleased(x, y);
        awaitFrameAfter(frame, "the tap at " + x + "," + y + " is taken");
    }

    /**
     * Presses the key until the condition holds, again every two seconds as a player does when the
     * game did not act on it (the hero acts only while it stands idle).
     */
    static void pressUntil(String what, final int key, Phone condition) {
        repeatUntil(what, new Runnable() {
            public void run() {
                press(key);
            }
        }, condition);
    }

    /** Taps x, y until the condition holds, again every two seconds (see pressUntil). */
    static void tapUntil(String what, final int x, final int y, Phone condition) {
        repeatUntil(what, new Runnable() {
            public void run() {
                tap(x, y);
            }
        }, condition);
    }

    private static void repeatUntil(String what, Runnable act, Phone condition) {
        // Acting goes on for 20 s, but the deadline is checked only before each act. A last act
        // begun just before it can add its own waits plus 2 s. The act may run more than once, so
        // the condition must allow repeats.
        for (long end = System.currentTimeMillis() + 20000; !condition.met(); ) {
            if (System.currentTimeMillis() > end) {
                fail("timed out acting until " + what + " (" + condition + ")");
            }
            act.run();
            holds(condition, 2000);
        }
    }

    static void awaitScreen(final int screenId) {
        await("screen " + screenId, new Phone() {
            boolean met() {
                // Waits 30 s, twice the default.
                return GameScreen.screenId == screenId;
            }
        }, 30000);
    }

    /** Runs the command of the form as the phone does: on the display's event thread. */
    static void command(final MenuForm form, String commandField) {
        final Command command = (Command) get(MenuForm.class, form, commandField);
        final boolean[] done = {false};
        // commandAction runs on the display's event thread, as on the phone. This thread only
        // waits for the flag.
        Display.getDisplay(GameMidlet.instance).callSerially(new Runnable() {
            public void run() {
                form.commandAction(command, form);
                done[0] = true;
            }
        });
        await("the form's command ran", new Phone() {
            boolean met() {
                return done[0];
            }
        });
    }

    static Displayable current() {
        return Display.getDisplay(GameMidlet.instance).getCurrent();
    }

    /** The text of the game's message dialog (GameManager.showDialog), or null when none is up. */
    static String dialog() {
        String[] lines = (String[]) get(GameManager.class, null, "dialogLines");
        // null means no dialog is up.
        return lines == null ? null : joined(lines);
    }

    /** The wrapped lines of a text, joined back into it. */
    static String joined(String[] lines) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // The lines are joined with no separator, so the text comes back whole only if
            // wrapping kept every character, spaces included.
            text.append(lines[i]);
        }
        return text.toString();
    }

    static void awaitDialog(final String text) {
        await("the dialog '" + text + "'", new Phone() {
            boolean met() {
                return text.equals(dialog());
            }

            public String toString() {
                return "the dialog shows '" + dialog() + "'";
            }
        });
    }

    static Object get(Class type, Object target, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            // An AssertionError makes a missing field fail the test rather than give null.
            throw new AssertionError(e);
        }
    }

    /** The stand-in's log: each command it got and each reply. */
    static String standInLog() {
        try {
            // The whole log is read again on each call.
            return new String(Files.readAllBytes(new File(InPhone.STAND_IN_LOG).toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the stand-in logged the text that many times. */
    static void awaitStandInLogged(final String text, final int times) {
        await("the stand-in logged '" + text + "' " + times + " times", new Phone() {
            boolean met() {
                return standInLogged(text) >= times;
            }
        });
    }

    /** How often the stand-in logged the text: it logs each command it gets and each reply. */
    static int standInLogged(String text) {
        String log = standInLog();
        int count = 0;
        // Searching again from i + 1 counts overlapping matches: "aa" occurs twice in "aaa".
        for (int i = log.indexOf(text); i >= 0; i = log.indexOf(text, i + 1)) {
            count++;
        }
        return count;
    }
}
