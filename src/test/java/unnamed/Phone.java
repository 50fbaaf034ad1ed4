package unnamed;

import static org.junit.Assert.fail;

import com.seltezo.manapack.scenes.SceneFactory;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.Timer;
import java.util.function.BooleanSupplier;


import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game's MIDlet started in MicroEmulator's headless runtime, in this JVM. The test steps the
 * frames itself: the runtime's frame timer is stopped and each step wakes the frame lock once.
 */
final class Phone {
    final SceneFactory midlet;
    final GameCanvas canvas;
    private final Object frameLock;
    private final Thread gameThread;

    private Phone(String jad) {
        // A 128 x 128 device with a file record store under the user's .microemulator folder.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "128", "128", "--rms", "file",
                SceneFactory.class.getName(), "--propertiesjad", jad});
        midlet = (SceneFactory) MIDletBridge.getCurrentMIDlet();
        ((Timer) get(midlet, "timer")).cancel();
        set(midlet, "random", new Random(5));
        canvas = (GameCanvas) get(midlet, "canvas");
        frameLock = GameMidlet.getFrameLock(midlet);
        gameThread = (Thread) get(midlet, "gameThread");
        // Returns once the game thread first parks on the frame lock.
        waitedOnFrameLock(-1);
    }

    /** A new start on an empty record store. */
    static Phone start() {
        return start("game.jad");
    }

    static Phone start(String jad) {
        deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
        return restart(jad);
    }

    /** A new start that keeps the record store of the last one. */
    static Phone restart(String jad) {
        return new Phone(jad);
    }

    /** Waits until the game thread waits on the frame lock again, after waitedBefore waits. */
    private long waitedOnFrameLock(long waitedBefore) {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(gameThread.getId());
            // The count must rise past the last one, so a wait from before the notify is not taken
            // for the next one; the identity hash ties the wait to the frame lock rather than
            // another monitor.
            if (info.getWaitedCount() > waitedBefore && info.getThreadState() == Thread.State.WAITING
                    && info.getLockInfo() != null
                    && info.getLockInfo().getIdentityHashCode() == System.identityHashCode(frameLock)) {
                return info.getWaitedCount();
            }
            Thread.yield();
        }
        throw new AssertionError("the game thread does not come back to the frame lock");
    }

    void step(int frames) {
        // -1 accepts the wait already in progress.
        long waited = waitedOnFrameLock(-1);
        for (int i = 0; i < frames; i++) {
            synchronized (frameLock) {
                frameLock.notifyAll();
            }
            waited = waitedOnFrameLock(waited);
        }
    }

    /** Steps frames until the condition holds, at most maxFrames. */
    void until(String what, BooleanSupplier condition, int maxFrames) {
        for (int i = 0; i < maxFrames; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            step(1);
        }
        // Checks once more after the last step, so a condition met on the final frame passes.
        if (!condition.getAsBoolean()) {
            fail(what + " not within " + maxFrames + " frames");
        }
    }

    void press(int... keys) {
        for (int key : keys) {
            // Press and release both arrive between frames.
            canvas.keyPressed(key);
            canvas.keyReleased(key);
        }
    }

    /** Holds the key down for the frames, as a player does. */
    void hold(int key, int frames) {
        canvas.keyPressed(key);
        step(frames);
        canvas.keyReleased(key);
    }

    /** Types digits on the keypad. */
    void type(String digits) {
        for (char digit : digits.toCharArray()) {
            press(digit);
        }
    }

    Scene scene() {
        return GameMidlet.getScene(midlet);
    }

    PlayerProgress progress() {
        return GameScreen.getProgress(midlet);
    }

    GameLoop loop() {
        return (GameLoop) get(midlet, "loop");
    }

    int cursor() {
        return GameScene.getCursor((GameScene) scene());
    }

    /** From the splash to the menu. */
    void toMenu() {
        press(-5);
        step(1);
    }

    /**
     * Moves right to the menu item and selects it; returns once the item's scene is current and, for
     * a game, once its loading thread is done.
     */
    void open(int item) {
        moveTo(item);
        press(-5);
        // The chosen scene must replace the menu within 5 frames.
        until("menu item " + item, () -> scene() != null && !(scene() instanceof GameScene), 5);
        // While a game loads, the MIDlet itself is the scene; its loading thread is joined for up
        // to 10 seconds.
        if (scene() == midlet) {
            try {
                ((Thread) get(midlet, "thread")).join(10000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Moves right over the menu until the cursor is on the item. */
    void moveTo(int item) {
        // Eight moves cover a full wrap of the eight items.
        for (int i = 0; i < 8 && cursor() != item; i++) {
            press(-4);
        }
        if (cursor() != item) {
            fail("the cursor does not reach menu item " + item);
        }
    }

    /** Steps until the game's own state field holds the value (the game loads on its own thread). */
    void untilState(String field, int value, int maxFrames) {
        until(field + " " + value, () -> (Integer) get(loop(), field) == value, maxFrames);
    }

    void untilMenu(int maxFrames) {
        until("the menu", () -> scene() instanceof GameScene, maxFrames);
    }

    /** What the canvas draws now, as 0xRRGGBB pixels, row by row. */
    int[] draw() {
        Bitmap screen = Bitmap.createBlank(128, 128);
        canvas.paint(screen.image.getGraphics());
        return pixels(screen);
    }

    /** The picture's pixels as 0xRRGGBB, row by row. */
    static int[] pixels(Bitmap picture) {
        int width = picture.getWidth();
        int[] rgb = new int[width * picture.getHeight()];
        picture.image.getRGB(rgb, 0, width, 0, 0, width, picture.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            // Drops the alpha byte.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    static int count(int[] pixels, int rgb) {
        int n = 0;
        for (int pixel : pixels) {
            n += pixel == rgb ? 1 : 0;
        }
        return n;
    }

    /** Ends the MIDlet without saving and lets its game thread run out. */
    void quit() {
        GameMidlet.quit();
        synchronized (frameLock) {
            // Wakes a game thread parked on the frame lock so it can see the end and run out.
            frameLock.notifyAll();
        }
    }

    static Object get(Object object, String name) {
        try {
            return field(object.getClass(), name).get(object);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object object, String name, Object value) {
        try {
            field(object.getClass(), name).set(object, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        // Walks up the superclasses because a field may be declared in a parent class.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // looks in the superclass
            }
        }
        throw new AssertionError("no field " + name + " in " + type);
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        // Deletes after the children, since only an empty directory can be deleted.
        file.delete();
    }
}
