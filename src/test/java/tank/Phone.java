package tank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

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
    /** The menu states seen, in order, while the last start ran. */
    static final List<Integer> seen = new ArrayList<>();

    static {
        System.setProperty("java.awt.headless", "true");
        // the emulator keeps its record stores under this run's own home
        System.setProperty("user.home", System.getProperty("java.io.tmpdir") + "/tank-test-" + System.nanoTime());
    }

    /** Starts a new copy of the game and waits for the main menu. */
    static void start() throws Exception {
        String[] args = {"--rms", "file", "--resizableDevice", "240", "299", "tank.GameMidlet"};
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(args);
        waitUntil("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != before
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("tank.GameMidlet")
                && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null, 10000);
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        seen.clear();
        waitUntil("the main menu", () -> {
            int state = i("menu.screenState");
            if (seen.isEmpty() || seen.get(seen.size() - 1).intValue() != state) {
                seen.add(state);
            }
            return state == 0;
        }, 20000);
    }

    /** Starts the game once for the whole run. */
    static void ensureStarted() throws Exception {
        if (display == null) {
            start();
        }
    }

    /**
     * Reads a dotted path: a first part naming a game class reads its static field, "menu" and
     * "screen" start at the running GameScreen; further parts read fields, [i] indexes arrays.
     */
    static Object get(String path) {
        try {
            int dot = path.indexOf('.');
            return dot < 0 ? root(path) : of(root(path.substring(0, dot)), path.substring(dot + 1));
        } catch (Exception e) {
            throw new AssertionError("reading " + path, e);
        }
    }

    /** Reads a dotted path of fields from an object. */
    static Object of(Object value, String path) {
        try {
            for (String part : path.split("\\.")) {
                value = read(value, part);
            }
            return value;
        } catch (Exception e) {
            throw new AssertionError("reading " + path, e);
        }
    }

    /** The flat colour of a placeholder image, read as Util.loadImage reads it. */
    static int colour(String art) throws java.io.IOException {
        byte[] data = Phone.class.getResourceAsStream("/" + art).readAllBytes();
        byte[] reversed = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            reversed[i] = data[data.length - 1 - i];
        }
        BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(reversed));
        return image.getRGB(image.getWidth() - 1, image.getHeight() - 1) & 0xffffff;
    }

    static void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        put(get(path.substring(0, dot)), path.substring(dot + 1), value);
    }

    /** Sets a field of an object, or a static one of a class. */
    static void put(Object owner, String name, Object value) {
        try {
            Field f = field(owner instanceof Class ? (Class<?>) owner : owner.getClass(), name);
            f.set(owner instanceof Class ? null : owner, value);
        } catch (Exception e) {
            throw new AssertionError("setting " + name, e);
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

    /** Makes a game object with the constructor that takes this many arguments. */
    static Object make(String name, Object... args) {
        try {
            for (java.lang.reflect.Constructor<?> c : type(name).getDeclaredConstructors()) {
                if (c.getParameterCount() == args.length) {
                    c.setAccessible(true);
                    return c.newInstance(args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new AssertionError("making " + name, e);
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
        handled();
        Thread.sleep(80);
    }

    /** Holds a key down for ms, as the game's loop reads it through getKeyStates. */
    static void hold(int code, long ms) throws InterruptedException {
        display.keyPressed(code);
        Thread.sleep(ms);
        display.keyReleased(code);
        handled();
        Thread.sleep(80);
    }

    static void tap(int x, int y) throws InterruptedException {
        display.pointerPressed(x, y);
        display.pointerReleased(x, y);
        handled();
        Thread.sleep(80);
    }

    static void swipe(int fromX, int fromY, int toX, int toY) throws InterruptedException {
        display.pointerPressed(fromX, fromY);
        display.pointerDragged(toX, toY);
        display.pointerReleased(toX, toY);
        handled();
        Thread.sleep(80);
    }

    /** Waits until the device has handed the game every event sent so far, or the game has quit. */
    static void handled() throws InterruptedException {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        CountDownLatch done = new CountDownLatch(1);
        display.getDisplay().callSerially(done::countDown);
        waitUntil("the device to hand on its events",
                () -> done.getCount() == 0 || MIDletBridge.getMIDletContext(midlet) == null, 10000);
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
                key(SOFT_RIGHT);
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
        while (i("menu.menuEntry") != 1) {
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
        waitUntil("level " + n + " to start", () -> i("GameScreen.state") == 1 && get("GameScreen.music") != null, 10000);
        assertEquals("the level started", n, i("GameScreen.stage"));
        frames(3);
    }
}
