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
        long end = System.currentTimeMillis() + millis;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what + " (" + condition + ")");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Presses and releases each key once the game loop took the key before it. */
    static void press(int... codes) {
        Phone taken = new Phone() {
            boolean met() {
                return GameScreen.pendingAction == -1;
            }
        };
        for (int i = 0; i < codes.length; i++) {
            await("the key before is taken", taken);
            GameScreen.instance.keyPressed(codes[i]);
            await("key " + codes[i] + " is taken", taken);
            GameScreen.instance.keyReleased(codes[i]);
        }
    }

    /** Taps the screen at x, y once the game loop took the tap before it (it acts on a tap after drawing a frame). */
    static void tap(int x, int y) {
        Phone taken = new Phone() {
            boolean met() {
                return GameScreen.pointerX == 0 && GameScreen.pointerY == 0;
            }
        };
        await("the tap before is taken", taken);
        GameScreen.instance.pointerPressed(x, y);
        GameScreen.instance.pointerReleased(x, y);
        await("the tap at " + x + "," + y + " is taken", taken);
    }

    static void awaitScreen(final int screenId) {
        await("screen " + screenId, new Phone() {
            boolean met() {
                return GameScreen.screenId == screenId;
            }
        }, 30000);
    }

    /** Runs the command of the form as the phone does: on the display's event thread. */
    static void command(final MenuForm form, String commandField) {
        final Command command = (Command) get(MenuForm.class, form, commandField);
        final boolean[] done = {false};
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
        if (lines == null) {
            return null;
        }
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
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
            throw new AssertionError(e);
        }
    }

    /** How often the stand-in logged the text: it logs each command it gets and each reply. */
    static void awaitStandInLogged(final String text, final int times) {
        await("the stand-in logged '" + text + "' " + times + " times", new Phone() {
            boolean met() {
                return standInLogged(text) >= times;
            }
        });
    }

    static int standInLogged(String text) {
        String log;
        try {
            log = new String(Files.readAllBytes(new File(InPhone.STAND_IN_LOG).toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        int count = 0;
        for (int i = log.indexOf(text); i >= 0; i = log.indexOf(text, i + 1)) {
            count++;
        }
        return count;
    }
}
