import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator without a window, in this JVM, and drives it. The
 * emulator loads the game through its own class loader, which serves the MIDlet's resources as
 * on a phone, so the game's fields are read by name.
 */
public final class Phone {
    private static Class<?> game;

    public static synchronized void start() {
        if (game == null) {
            Thread phone = new Thread(() -> Headless.main(new String[] {"--appclasspath", "target/classes",
                    "--appclassloader", "relaxed", "--rms", "memory", "GloftCSIM"}));
            phone.setDaemon(true);
            phone.start();
            long end = System.currentTimeMillis() + 10000;
            while (game == null) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the MIDlet did not start");
                }
                sleep(10);
                if (MIDletBridge.getCurrentMIDlet() != null) {
                    try {
                        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
    }

    /**
     * A static field of the game's GameCanvas, or of another game class as "Class.field"; with
     * indexes, an element of an array field.
     */
    public static Object get(String field, int... index) {
        Object value = field(field).get();
        for (int i : index) {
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
            Class<?> owner = dot < 0 ? game : game.getClassLoader().loadClass(name.substring(0, dot));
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
        return ((Number) get(field, index)).intValue();
    }

    /** The id of the state on top of the stack, or -1 while the stack is empty. */
    public static int topState() {
        int top = getInt("sceneIndex");
        return top < 0 || get("stackFlags") == null ? -1 : getInt("stackFlags", top) & 0x7fffffff;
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

    /** Presses and releases a key, with a few frames between, as a player would. */
    public static void press(int keyCode) {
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

    private static void key(String method, int keyCode) {
        try {
            Object canvas = get("instance");
            canvas.getClass().getMethod(method, int.class).invoke(canvas, keyCode);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for n painted frames. */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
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
            throw new RuntimeException(e);
        }
    }
}
