import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.app.Headless;

/**
 * Drives the real MIDlet in MicroEmulator's headless mode: starts it once per JVM, presses the
 * phone's keys through MainCanvas and reads the game's fields.
 */
final class Phone {
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int BACK = -7;

    private Phone() {
    }

    static MainCanvas start() {
        if (GameMIDlet.currentScreen == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        }
        waitFor("a menu", () -> screen().loadState == 2 && state() >= 2 && state() <= 4);
        while (state() != 2) {
            int before = state();
            tap(BACK);
            waitFor("the menu above", () -> idle(before - 1));
        }
        return screen();
    }

    static MainCanvas screen() {
        return GameMIDlet.currentScreen;
    }

    static int state() {
        return ((Number) get(screen(), "state")).intValue();
    }

    static int selected() {
        return ((Number) get(screen(), "selectedItem")).intValue();
    }

    static boolean idle(int state) {
        return state() == state && screen().loadState == 2;
    }

    static void tap(int code) {
        hold(code, 30);
    }

    static void hold(int code, int ms) {
        settle();
        screen().KEYPRESSED(code);
        pause(ms);
        screen().KEYRELEASED(code);
    }

    /**
     * Waits until the canvas has handled the last press and release, including what they started:
     * a press that comes before that is taken as the same key still held, which moves once and
     * then pauses a tick. fireRequested is dropped only after a fire release has reached the game,
     * so a fire press made before that would lose its own release.
     */
    static void settle() {
        waitFor("the last key to be handled", () -> ((Number) get(screen(), "keyState")).intValue() == 0
                && ((Number) get(screen(), "keysDown")).intValue() == 0
                && !((Boolean) get(screen(), "keyPressedFlag")) && !((Boolean) get(screen(), "keyReleasedFlag"))
                && !((Boolean) get(screen(), "fireRequested")));
    }

    /** Moves the menu selection to item with the down key and confirms it with fire. */
    static void choose(int item) {
        while (selected() != item) {
            int before = selected();
            tap(DOWN);
            waitFor("the selection to move", () -> selected() != before);
        }
        tap(FIRE);
    }

    /** From the main menu to the options of game 0 (sea battle), 1 (reversi) or 2 (bricks). */
    static void openGame(int game) {
        choose(0);
        waitFor("the game choice", () -> idle(3));
        choose(game);
        waitFor("the game options", () -> idle(4));
    }

    /** Deletes a record store, as on a phone where it was never written. */
    static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
            // none yet
        }
    }

    static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " in state " + state());
            }
            pause(20);
        }
    }

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object call(Object target, String name, Object... args) {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static Field field(Object target, String name) {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(name, e);
        }
    }
}
