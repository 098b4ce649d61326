import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator without a window, in this JVM, and drives it. The
 * emulator loads the game through its own class loader, which serves the MIDlet's resources as
 * on a phone, so the game's fields are read by name.
 */
public final class Phone {
    /**
     * GameCanvas as the MIDlet's class loader loads it. It is null until the MIDlet is up, and
     * again during a restart.
     */
    private static Class<?> game;

    /**
     * Synchronized, so only one phone is ever started; later calls find game set and return, and
     * every test in the JVM shares that phone.
     */
    public static synchronized void start() {
        if (game == null) {
            // An in-memory record store, the game's MIDlet class and its jad; the emulator runs on
            // its own thread and never returns while the phone is up.
            Thread phone = new Thread(() -> Headless.main(new String[] {"--appclasspath", "target/classes",
                    "--appclassloader", "relaxed", "--rms", "memory", "GloftCSIM", "--propertiesjad",
                    "target/test-classes/csim.jad"}));
            // A daemon thread, so the JVM can exit with the emulator still running.
            phone.setDaemon(true);
            phone.start();
            waitForGame();
        }
    }

    /** Starts the MIDlet again in the same phone, after it has ended; its record stores stay. */
    public static void restart() {
        Object old = MIDletBridge.getCurrentMIDlet();
        // Cleared first, so waitForGame waits for the new MIDlet rather than returning at once.
        game = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitForGame();
        // A restart counts only once a new MIDlet instance is current.
        if (MIDletBridge.getCurrentMIDlet() == old) {
            throw new AssertionError("the MIDlet did not start again");
        }
    }

    /** Whether the MIDlet has ended and the phone is back in its launcher. */
    public static boolean ended() {
        // The launcher is a MIDlet of another class.
        return !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftCSIM");
    }

    private static void waitForGame() {
        long end = System.currentTimeMillis() + 10000;
        while (game == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            sleep(10);
            Object midlet = MIDletBridge.getCurrentMIDlet();
            // Any other MIDlet, such as the launcher, is skipped.
            if (midlet != null && midlet.getClass().getName().equals("GloftCSIM")) {
                try {
                    // The class must come from the MIDlet's loader; a Class.forName here would
                    // load a separate copy with separate statics.
                    game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** From the start: answers the sound question with no and closes the window over the menu. */
    public static void toMainMenu() {
        toMainMenu(false);
    }

    public static void toMainMenu(boolean sound) {
        start();
        waitForState(18);
        frames(3);
        // Without sound, DOWN moves to no, since yes is the first entry.
        if (!sound) {
            press(-2);
        }
        // FIRE answers the question, and FIRE again closes the window over the menu (state 10).
        press('5');
        waitForState(10);
        frames(3);
        press('5');
        waitForState(8);
        frames(3);
    }

    /** Waits, failing after ten seconds, until the condition holds. */
    public static void waitFor(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what);
            }
            sleep(10);
        }
    }

    /**
     * A static field of the game's GameCanvas, or of another game class as "Class.field"; with
     * indexes, an element of an array field.
     */
    public static Object get(String field, int... index) {
        Object value = field(field).get();
        for (int i : index) {
            // Each index steps down one array level; Array.get boxes primitive elements.
            value = Array.get(value, i);
        }
        return value;
    }

    /** Sets a static field, or with indexes an element of an array field. */
    public static void set(String field, Object value, int... index) {
        if (index.length == 0) {
            field(field).set(value);
            return;
        }
        // Every index but the last reaches the array, and the last is the element set. Array.set
        // does no narrowing, so callers pass (short) or (byte) values.
        Object array = get(field, java.util.Arrays.copyOf(index, index.length - 1));
        Array.set(array, index[index.length - 1], value);
    }

    private interface Static {
        Object get();

        void set(Object value);
    }

    private static Static field(String name) {
        try {
            int dot = name.indexOf('.');
            // "Class.field" loads the class through the game's loader. Without a dot, dot + 1 is 0
            // and the whole name is the field.
            Class<?> owner = dot < 0 ? game : game.getClassLoader().loadClass(name.substring(0, dot));
            // getField finds public fields only.
            Field f = owner.getField(name.substring(dot + 1));
            return new Static() {
                public Object get() {
                    try {
                        return f.get(null);
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }

                public void set(Object value) {
                    try {
                        f.set(null, value);
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            };
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static int getInt(String field, int... index) {
        // Any numeric field or element, converted to int through Number.
        return ((Number) get(field, index)).intValue();
    }

    /** The id of the state on top of the stack, or -1 while the stack is empty. */
    public static int topState() {
        int top = getInt("sceneIndex");
        // The high bit of a stack entry is masked off, so 0x80000005 reads as 5; a null stack or
        // negative index gives -1.
        return top < 0 || get("sceneStack") == null ? -1 : getInt("sceneStack", top) & 0x7fffffff;
    }

    /** Waits until the state is on top, failing after ten seconds. */
    public static void waitForState(int state) {
        long end = System.currentTimeMillis() + 10000;
        while (topState() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state + " not reached; top is " + topState());
            }
            sleep(10);
        }
    }

    /** Calls a static method of the game's GameCanvas whose parameters are all int. */
    public static Object call(String method, int... args) {
        try {
            Class<?>[] types = new Class<?>[args.length];
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                types[i] = int.class;
                values[i] = args[i];
            }
            // With setAccessible, private methods are reached too; only the all-int signature is
            // looked up.
            java.lang.reflect.Method m = game.getDeclaredMethod(method, types);
            m.setAccessible(true);
            return m.invoke(null, values);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases a key, with a few frames between, as a player would. */
    public static void press(int keyCode) {
        // Three frames on each side, so the game sees the key held in a frame before the release
        // arrives.
        key("keyPressed", keyCode);
        frames(3);
        key("keyReleased", keyCode);
        frames(3);
    }

    /** Holds a key down until up() is called. */
    public static void down(int keyCode) {
        key("keyPressed", keyCode);
    }

    public static void up(int keyCode) {
        key("keyReleased", keyCode);
    }

    /** Delivers the key event on the phone's event thread, between two paints, as the phone does. */
    private static void key(String method, int keyCode) {
        // The canvas is read on the test thread and the event is run on the display's thread.
        Object canvas = get("instance");
        Display.getDisplay((MIDlet) MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try {
                canvas.getClass().getMethod(method, int.class).invoke(canvas, keyCode);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Presses a key and paints the frame that takes it into an image, as the phone paints its screen. */
    public static Image pressAndPaint(int keyCode) {
        Object canvas = get("instance");
        // 176 x 208 is the screen size; MenuTest reads a 208-row column of it.
        Image screen = Image.createImage(176, 208);
        java.util.concurrent.CountDownLatch painted = new java.util.concurrent.CountDownLatch(1);
        Display.getDisplay((MIDlet) MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try {
                canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
                // The key and the paint run in one serial call, so no game frame runs between
                // them.
                canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, screen.getGraphics());
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            painted.countDown();
        });
        try {
            // It waits at most five seconds and then returns the image as it stands.
            painted.await(5, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // The release takes the usual path after the paint.
        key("keyReleased", keyCode);
        frames(3);
        return screen;
    }

    /** Waits for the dialog on top (state 11) to finish growing; it takes no key before. */
    public static void waitForDialog() {
        waitForState(11);
        waitFor("the dialog to open", () -> getInt("dialogHeight") >= getInt("dialogTargetHeight")
                && getInt("dialogWidth") >= getInt("dialogStack", (getInt("dialogDepth") - 1) * 14 + 9) << 8);
        // Two more frames pass before any key is sent.
        frames(2);
    }

    /** Waits for n painted frames. */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // A frame counts once lastFrameTime changes; each one waits at most five seconds and
            // then counts anyway.
            long painted = ((Number) get("lastFrameTime")).longValue();
            long end = System.currentTimeMillis() + 5000;
            while (((Number) get("lastFrameTime")).longValue() == painted && System.currentTimeMillis() < end) {
                sleep(2);
            }
        }
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interruption is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
