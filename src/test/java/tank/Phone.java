package tank;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game as the host does, in MicroEmulator's headless device (240 x 299, its own MIDlet
 * class loader), and drives it with device key and pointer events. The game's classes seen here
 * directly are other copies, so its state is read and set by name through the MIDlet's loader.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static DisplayAccess display;
    static ClassLoader loader;

    /** Starts a new copy of the game, with its record stores under home, and waits for the main menu. */
    static void start(String home, String... size) throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", home);
        String[] args = size.length == 0 ? new String[] {"--rms", "file", "--resizableDevice", "240", "299", "tank.GameMidlet"}
                : new String[] {"--rms", "file", "--resizableDevice", size[0], size[1], "tank.GameMidlet"};
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(args);
        waitUntil("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != before
                && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null, 10000);
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        if (size.length == 0) {
            waitUntil("the main menu", () -> (Integer) get("menu.screenState") == 0, 20000);
        }
    }

    /** Starts the game once for the whole run. */
    static void ensureStarted() throws Exception {
        if (display == null) {
            start(System.getProperty("java.io.tmpdir") + "/tank-test-" + System.nanoTime());
        }
    }

    /**
     * Reads a dotted path: a first part naming a game class reads its static field, "menu" and
     * "screen" start at the running GameScreen; further parts read fields, [i] indexes arrays.
     */
    static Object get(String path) {
        try {
            String[] parts = path.split("\\.");
            Object value = root(parts[0]);
            for (int i = 1; i < parts.length; i++) {
                value = read(value, parts[i]);
            }
            return value;
        } catch (Exception e) {
            throw new AssertionError("reading " + path, e);
        }
    }

    static void set(String path, Object value) {
        try {
            int dot = path.lastIndexOf('.');
            Object owner = get(path.substring(0, dot));
            Field f = field(owner instanceof Class ? (Class<?>) owner : owner.getClass(), path.substring(dot + 1));
            f.set(owner instanceof Class ? null : owner, value);
        } catch (Exception e) {
            throw new AssertionError("setting " + path, e);
        }
    }

    /** Calls a method, found by name and argument count, on an object or on a class (static). */
    static Object call(Object target, String method, Object... args) {
        try {
            Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
            for (; c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                        m.setAccessible(true);
                        return m.invoke(target instanceof Class ? null : target, args);
                    }
                }
            }
            throw new NoSuchMethodException(method);
        } catch (Exception e) {
            throw new AssertionError("calling " + method, e);
        }
    }

    static Class<?> type(String name) {
        try {
            return Class.forName("tank." + name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Object root(String name) throws Exception {
        if (name.equals("screen")) {
            return display.getCurrent();
        }
        if (name.equals("menu")) {
            return read(display.getCurrent(), "menu");
        }
        return type(name);
    }

    private static Object read(Object owner, String part) throws Exception {
        int index = -1;
        if (part.endsWith("]")) {
            index = Integer.parseInt(part.substring(part.indexOf('[') + 1, part.length() - 1));
            part = part.substring(0, part.indexOf('['));
        }
        Field f = field(owner instanceof Class ? (Class<?>) owner : owner.getClass(), part);
        Object value = f.get(owner instanceof Class ? null : owner);
        return index < 0 ? value : java.lang.reflect.Array.get(value, index);
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static int i(String path) {
        return ((Number) get(path)).intValue();
    }

    static boolean b(String path) {
        return (Boolean) get(path);
    }

    static void key(int code) throws InterruptedException {
        display.keyPressed(code);
        display.keyReleased(code);
        Thread.sleep(80);
    }

    /** Holds a key down for ms, as the game's loop reads it through getKeyStates. */
    static void hold(int code, long ms) throws InterruptedException {
        display.keyPressed(code);
        Thread.sleep(ms);
        display.keyReleased(code);
        Thread.sleep(80);
    }

    static void tap(int x, int y) throws InterruptedException {
        display.pointerPressed(x, y);
        display.pointerReleased(x, y);
        Thread.sleep(80);
    }

    static void waitUntil(String what, BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Lets the game's loop run for about n frames. */
    static void frames(int n) throws InterruptedException {
        Thread.sleep(45L * n);
    }

    /** Copies the screen as the phone shows it. */
    static BufferedImage screen() {
        J2SEMutableImage image = new J2SEMutableImage(240, 299);
        display.paint(image.getGraphics());
        return (BufferedImage) image.getImage();
    }

    /** Returns to the main menu with the soft keys, from wherever the game is. */
    static void toMenu() throws InterruptedException {
        for (int tries = 0; tries < 6 && !(i("GameScreen.state") == 0 && i("menu.screenState") == 0); tries++) {
            int state = i("GameScreen.state");
            if (state == 0) {
                waitUntil("the menu to settle", () -> i("menu.screenState") <= 6, 10000);
                key(i("menu.screenState") == 3 ? FIRE : SOFT_RIGHT);
            } else {
                // play, game over, stage clear and the ending answer the right soft key; the
                // leave prompt and the volume screen the left one
                key(state == 8 || state == 10 ? SOFT_LEFT : SOFT_RIGHT);
            }
            waitUntil("the menu", () -> i("GameScreen.state") != 0 || i("menu.screenState") <= 6, 10000);
        }
        assertTrue("back at the main menu", i("GameScreen.state") == 0 && i("menu.screenState") == 0);
    }

    /** Opens level n from level select, as a player with the levels before it cleared would. */
    static void playLevel(int n) throws InterruptedException {
        toMenu();
        if (i("GameScreen.score") < n - 1) {
            set("GameScreen.score", n - 1);
        }
        while (i("menu.lastState") != 1) {
            key(RIGHT);
        }
        key(FIRE);
        while (i("menu.pageIndex") != (n - 1) / 5 + 1) {
            key(RIGHT);
        }
        while (i("menu.cursorIndex") != (n - 1) % 5 + 1) {
            key(i("menu.cursorIndex") < (n - 1) % 5 + 1 ? DOWN : UP);
        }
        key(FIRE);
        waitUntil("level " + n + " to start", () -> i("GameScreen.state") == 1 && i("menu.frameCount") == 0, 10000);
        frames(3);
    }
}
