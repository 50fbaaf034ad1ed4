/*
 * Base MIDlet that runs a frame loop on its own thread, moving through a chain of Scene objects
 * painted on a shared GameCanvas. startApp builds the display, a Timer for pacing and the game
 * thread. run waits on pauseLock while paused; otherwise it updates the current scene, waits on
 * frameLock and repaints. pauseApp sets the flag that run checks, and the canvas's showNotify
 * notifies pauseLock to resume. Static helpers use the most recently constructed instance to load
 * save slots, packed resources and sounds, and to read simple key=value text.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public abstract class GameMidlet extends MIDlet implements Runnable {
    private boolean started, paused;
    /**
     * state 0 shows the demo notice and runs no frames, 1 runs frames normally, and 2 also spends
     * ticksLeft one per frame and exits when it runs out.
     */
    private int frameCount, frameRate, ticksLeft, maxTicks, initialTicks = -1, state;
    private boolean showFps, startPaused = false, soundEnabled = true;
    private String fpsText;
    private long fpsTimestamp;
    private Display display;
    private Scene scene;
    private WakeTask tickTask;
    /**
     * Set by the constructor; every static helper below reads it, so they need an instance to have
     * been constructed.
     */
    private static GameMidlet instance;
    /**
     * The sound started last by playSound, stopped before the next one plays.
     */
    private static Object currentSound;
    private static GameCanvas canvas;
    private Thread gameThread;
    private Object pauseLock, frameLock;
    private Timer timer;
    private Random random;
    private final String[] demoMessage = {"This demo has a", "timelock and can", "ONLY be used for", "internal evalution", "purposes. It", "must be treated", "as confidential", "information."};

    /**
     * fps sets the frame pacing; zero or less creates no timer and run skips the frameLock wait.
     */
    public GameMidlet(int fps) {
        instance = this;
        frameRate = fps;
        String fpsProperty = getAppProperty("FPS");
        // The FPS overlay turns on only when the application property FPS equals "enable", in any
        // letter case.
        showFps = fpsProperty != null && fpsProperty.toLowerCase().equals("enable");
        pauseLock = new Object();
        canvas = new GameCanvas(this);
        frameLock = new Object();
        random = new Random();
        currentSound = null;
    }

    public abstract void initScene();

    public abstract Scene nextScene();

    public synchronized void startApp() {
        display = Display.getDisplay(this);
        // Set-up runs only while no displayable is current, so a startApp that follows a pause
        // does not rebuild the canvas, timer or thread.
        if (display.getCurrent() == null) {
            state = startPaused ? 0 : 1;
            // The budget is counted in frames: at 20 frames per second a value of 30 gives 600
            // ticks, which run spends one per frame in state 2.
            ticksLeft = maxTicks = frameRate * initialTicks;
            display.setCurrent(canvas);
            initScene();
            started = false;
            if (frameRate > 0) {
                timer = new Timer();
                // The period is 1000/frameRate milliseconds, 40 ms at 25 FPS; the check above
                // keeps this from dividing by zero.
                timer.scheduleAtFixedRate(tickTask = new WakeTask(this), 0L, 1000 / frameRate);
            }
            gameThread = new Thread(this);
            gameThread.setPriority(Thread.MAX_PRIORITY);
            gameThread.start();
        }
    }

    public synchronized void destroyApp(boolean forceExit) throws MIDletStateChangeException {
        // A request that is not forced is refused by throwing, so the MIDlet stays alive.
        if (!forceExit) {
            throw new MIDletStateChangeException();
        }
        if (tickTask != null) {
            tickTask.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        // Clearing gameThread ends run's loop at its next check.
        gameThread = null;
        System.gc();
        notifyDestroyed();
    }

    public synchronized void pauseApp() {
        synchronized (pauseLock) {
            // run checks this flag at the top of each pass and then blocks on pauseLock until
            // showNotify wakes it.
            paused = true;
            setPaused(true);
            if (scene != null) {
                scene.setPaused(paused);
            }
        }
    }

    public abstract void setPaused(boolean paused);

    public final void run() {
        try {
            long now;
            while (gameThread != null) {
                if (paused) {
                    try {
                        synchronized (pauseLock) {
                            // Blocks until pauseLock is notified; the loop then reads paused again
                            // before running a frame.
                            pauseLock.wait();
                        }
                    } catch (Exception ignored) {
                    }
                } else {
                    switch (state) {
                        case 0:
                            break;
                        case 2:
                            // State 2 spends one tick per frame. When none are left the thread
                            // stops and the MIDlet exits; otherwise control falls through to the
                            // normal frame below.
                            if (ticksLeft-- <= 0) {
                                gameThread = null;
                                notifyDestroyed();
                                break;
                            }
                        default:
                            if (!started) {
                                fpsTimestamp = System.currentTimeMillis();
                                started = true;
                            }
                            frameCount++;
                            now = System.currentTimeMillis();
                            // The FPS text is refreshed once more than a second has passed: 23
                            // frames counted since the last stamp gives "23 FPS", and the count
                            // restarts.
                            if (now > fpsTimestamp + 1000L) {
                                fpsText = frameCount + " FPS";
                                frameCount = 0;
                                fpsTimestamp = now;
                            }

                            // With no scene, the subclass supplies the next one; a null there ends
                            // the thread for good.
                            if (scene == null) {
                                scene = nextScene();
                                if (scene == null) {
                                    return;
                                }
                                // Each new scene learns the canvas size before its first update.
                                scene.setSize(canvas.getWidth(), canvas.getHeight());
                                System.gc();
                            }
                            // update returning false ends the scene: it is released and its own
                            // nextScene chosen. A null there makes the next pass ask the subclass
                            // instead.
                            if (!scene.update()) {
                                scene.release();
                                scene = scene.nextScene();
                                if (scene != null) {
                                    scene.setSize(canvas.getWidth(), canvas.getHeight());
                                    System.gc();
                                }
                            } else {
                                try {
                                    if (frameRate > 0) {
                                        // Each frame waits on frameLock, which getFrameLock also
                                        // hands out, and repaints only after a notify arrives;
                                        // with no frame rate the loop runs unpaced.
                                        synchronized (frameLock) {
                                            frameLock.wait();
                                        }
                                    }
                                    canvas.repaint();
                                    // serviceRepaints makes the paint finish before the next
                                    // update changes the scene.
                                    canvas.serviceRepaints();
                                } catch (InterruptedException ignored) {
                                }
                            }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadRecord(int slot) throws Exception {
        // Each save slot is its own record store, named "f" plus the slot number, such as "f3".
        // Opening without create means a missing slot throws RecordStoreNotFoundException to the
        // caller.
        RecordStore rs = RecordStore.openRecordStore("f" + slot, false);
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            // The state lives in record 1, the ID that saveRecord's freshly created store gives
            // its first record.
            byte[] data = rs.getRecord(1);
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            readState(dis);
        } catch (Exception e) {
            throw e;
        } finally {
            if (bais != null) {
                bais.close();
            }
            if (dis != null) {
                dis.close();
            }
            if (rs != null) {
                rs.closeRecordStore();
            }
            bais = null;
            dis = null;
            rs = null;
        }
    }

    public abstract void readState(DataInputStream dis);

    public void saveRecord(int slot) throws Exception {
        RecordStore rs = null;
        try {
            // Deleting the store first means addRecord below writes into an empty store. The data
            // therefore gets record ID 1, and the older save is discarded.
            RecordStore.deleteRecordStore("f" + slot);
        } catch (RecordStoreNotFoundException ignored) {
        }
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            rs = RecordStore.openRecordStore("f" + slot, true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // The subclass writes its state into memory, and the bytes are then stored as one
            // record.
            writeState(dos);
            rs.addRecord(baos.toByteArray(), 0, baos.size());
        } catch (Exception e) {
            throw e;
        } finally {
            if (baos != null) {
                baos.close();
            }
            if (dos != null) {
                dos.close();
            }
            if (rs != null) {
                rs.closeRecordStore();
            }
            baos = null;
            dos = null;
            rs = null;
        }
    }

    public abstract void writeState(DataOutputStream dos);

    public static final byte[] readResource(String path) throws Exception {
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            is = instance.getClass().getResourceAsStream(path);
            baos = new ByteArrayOutputStream();
            // Copies in 16 KB chunks until read reports the end of the stream. A missing resource
            // gives a null stream, so read throws and the exception reaches the caller.
            byte[] buf = new byte[0x4000];
            int len = is.read(buf);
            while (len > 0) {
                baos.write(buf, 0, len);
                len = is.read(buf);
            }
            baos.flush();

            return baos.toByteArray();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                is.close();
                baos.close();
            } catch (Exception ignored) {
            }
            is = null;
            baos = null;
            System.gc();
        }
    }

    /**
     * listFile is a packed archive of entries, each made of a short key length, the key bytes, a
     * long value length and the value bytes. The returned array lines up with keys: a found key's
     * slot holds its value converted by extension, and a key not in the file stays null.
     */
    public static final Object[] loadResources(String listFile, String[] keys) throws Exception {
        DataInputStream dis = null;
        Object[] vals = null;
        try {
            int loaded = 0;
            int n = keys.length;
            vals = new Object[n];
            for (int i = 0; i < n; i++) {
                vals[i] = null;
            }
            dis = new DataInputStream(instance.getClass().getResourceAsStream(listFile));
            // Reads entries until every requested key has been found or the file ends.
            while (loaded < n) {
                short keyLen = dis.readShort();
                byte[] keyBuf = new byte[keyLen];
                for (int j = 0; j < keyLen; j++) {
                    keyBuf[j] = (byte) dis.read();
                }
                String key = new String(keyBuf);
                boolean matched = false;
                for (int k = 0; !matched && k < n; k++) {
                    if (keys[k].equals(key)) {
                        int valLen = (int) dis.readLong();
                        byte[] valBuf = new byte[valLen];
                        vals[k] = valBuf;
                        int acc = 0;
                        // read may return fewer bytes than asked, so this keeps reading until all
                        // valLen bytes are in.
                        while (valLen - acc > 0) {
                            acc += dis.read(valBuf, acc, valLen - acc);
                        }
                        matched = true;
                        // The extension picks the stored form: .png becomes a Bitmap, .wav and
                        // .ott a Sound, and .txt a String; .mid or any other extension stays a
                        // byte array.
                        if (key.endsWith(".png")) {
                            vals[k] = Bitmap.createFromBytes((byte[]) vals[k], 0, valLen);
                            valBuf = null;
                        } else if (key.endsWith(".wav")) {
                            vals[k] = new Sound((byte[]) vals[k], Sound.FORMAT_WAV);
                            ((Sound) vals[k]).init(valBuf, Sound.FORMAT_WAV);
                            valBuf = null;
                        } else if (key.endsWith(".ott")) {
                            vals[k] = new Sound((byte[]) vals[k], Sound.FORMAT_TONE);
                            ((Sound) vals[k]).init(valBuf, Sound.FORMAT_TONE);
                            valBuf = null;
                        } else if (key.endsWith(".mid")) {
                            ; // MIDI data stays as raw bytes
                        } else if (key.endsWith(".txt")) {
                            vals[k] = new String((byte[]) vals[k]);
                            valBuf = null;
                        }
                        loaded++;
                    }
                }
                // Entries that were not requested are skipped by their stored length.
                if (!matched) {
                    dis.skipBytes((int) dis.readLong());
                }
            }
            return vals;
        } catch (EOFException e) {
            // Running out of entries before every key is found returns what was loaded, with the
            // rest left null.
            return vals;
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                dis.close();
            } catch (Exception ignored) {
            }
            dis = null;
            // The return value is taken before finally runs, so clearing vals here does not change
            // what the caller gets.
            vals = null;
            System.gc();
        }
    }

    public static final int nextRandom(int max) {
        // The unsigned shift clears the sign bit, so the remainder lies in 0 to max-1. For
        // example, nextInt of -6 shifts to 2147483645, and with max 10 gives 5. A max of zero
        // throws ArithmeticException.
        return (instance.random.nextInt() >>> 1) % max;
    }

    public static final void setSoundEnabled(boolean enabled) {
        instance.soundEnabled = enabled;
    }

    public static final void playSound(Object sound, int volume) {
        // Sounds play only while enabled. The one started last is stopped first, so only one sound
        // plays through this method at a time.
        if (instance.soundEnabled && sound != null) {
            if (currentSound != null) {
                ((Sound) currentSound).stop();
            }
            ((Sound) sound).play(volume);
            currentSound = sound;
        }
    }

    public static int getIntValue(String props, String key) {
        // A missing key makes findValue return null, which Integer.valueOf rejects with
        // NumberFormatException.
        return Integer.valueOf(findValue(props, key));
    }

    /**
     * props is split on CRLF, and the first trimmed line that starts with key and has = after its
     * first character gives the trimmed text after that =. For "a=1\r\nb = 2" and key "b" the
     * result is "2". Matching is by prefix, so key "b" also matches a line "bb=3".
     */
    public static final String findValue(String props, String key) {
        int offset = 0;
        while (true) {
            String line;
            int next = props.indexOf("\r\n", offset);
            if (next < 0) {
                line = props.substring(offset).trim();
            } else {
                line = props.substring(offset, next).trim();
            }
            if (line.startsWith(key)) {
                int delim = line.indexOf("=");
                if (delim > 0) {
                    return line.substring(delim + 1).trim();
                }
            }
            if (next == -1) {
                break;
            }
            offset = next + 2;
        }
        return null;
    }

    public static final void quit() {
        try {
            // Passing true makes destroyApp take the shutdown path instead of refusing.
            instance.destroyApp(true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Static accessors give GameCanvas read and write access to the pause, scene, state and tick
     * fields.
     */
    public static Object getPauseLock(GameMidlet g) {
        return g.pauseLock;
    }

    public static boolean isPaused(GameMidlet g) {
        return g.paused;
    }

    public static void setPaused(GameMidlet g, boolean p) {
        g.paused = p;
    }

    public static Scene getScene(GameMidlet g) {
        return g.scene;
    }

    public static int getState(GameMidlet g) {
        return g.state;
    }

    public static String[] getDemoMessage(GameMidlet g) {
        return g.demoMessage;
    }

    public static boolean isShowFps(GameMidlet g) {
        return g.showFps;
    }

    public static String getFpsText(GameMidlet g) {
        return g.fpsText;
    }

    public static int getTicksLeft(GameMidlet g) {
        return g.ticksLeft;
    }

    public static int getMaxTicks(GameMidlet g) {
        return g.maxTicks;
    }

    public static void setState(GameMidlet g, int v) {
        g.state = v;
    }

    public static Object getFrameLock(GameMidlet g) {
        return g.frameLock;
    }
}
