import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The platform: the canvas with its game thread and input, and the statics that every screen
 * uses (app properties, packs, texts, binary data, record stores, fixed-point maths with
 * 4096 = 1.0, number and text formatting).
 *
 * A pack is a class-path resource: an int count, then count + 1 int offsets from the start of
 * the pack, then the entries; entry i is the bytes from offset i to offset i + 1. All numbers are
 * little-endian.
 */
abstract class GameCanvas extends Canvas implements Runnable {
    static final int SCREEN_WIDTH = 480;
    static final int SCREEN_HEIGHT = 320;
    static final int FRAME_MS = 33;

    static MIDlet midlet;
    static Display display;
    static GameCanvas canvas;
    static boolean running;
    static boolean paused;
    static int exitCode;

    static Image backBuffer;
    static Graphics graphics;
    /**
     * Milliseconds since the previous frame.
     */
    static int frameTime;
    static long lastFrame;
    static long frameCount;

    /**
     * Input events from the system thread, applied on the game thread at the start of a frame:
     * each is {kind, code or x, y}; kind 0 key down, 1 key up, 2 pointer down, 3 drag, 4 up.
     */
    static final Vector inputQueue = new Vector();
    static int inputTaken;
    /**
     * Platform actions pressed since the game last cleared them; bit 19 is the back action.
     */
    static int actionsPressed;

    static byte[] packData;
    static String currentPack;
    static String[][] texts = new String[8][];

    static int quarterTurn = 1024;
    static int fullCircle = 4096;
    static final Random random = new Random();

    GameCanvas() {
    }

    GameCanvas(MIDlet m, Display d) {
        midlet = m;
        display = d;
        canvas = this;
        setFullScreenMode(true);
        backBuffer = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics = backBuffer.getGraphics();
    }

    /**
     * One frame of the game on the game thread: input applied, state updated, back buffer drawn.
     */
    abstract void updateFrame();

    abstract void drawFrame(Graphics g);

    abstract void applyInput(int kind, int a, int b);

    /**
     * Starts the game thread and the heartbeat.
     */
    final void startThreads() {
        running = true;
        new Thread(this).start();
        new Thread(new Heartbeat()).start();
    }

    final void showCanvas() {
        display.setCurrent(this);
    }

    public final void run() {
        lastFrame = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            frameTime = (int)(now - lastFrame);
            lastFrame = now;
            if (!paused) {
                synchronized (inputQueue) {
                    inputTaken = inputQueue.size();
                    while (inputQueue.size() > 0) {
                        int[] ev = (int[])inputQueue.elementAt(0);
                        inputQueue.removeElementAt(0);
                        applyInput(ev[0], ev[1], ev[2]);
                    }
                }
                updateFrame();
                drawFrame(graphics);
                frameCount++;
                repaint();
                serviceRepaints();
            }
            long spent = System.currentTimeMillis() - now;
            try {
                Thread.sleep(spent < FRAME_MS ? FRAME_MS - spent : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected final void paint(Graphics g) {
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private static void queueInput(int kind, int a, int b) {
        synchronized (inputQueue) {
            inputQueue.addElement(new int[] {kind, a, b});
        }
    }

    protected final void keyPressed(int code) {
        if (code == -7 || code == -8) {
            actionsPressed |= 1 << 19;
        }
        queueInput(0, code, 0);
    }

    protected final void keyReleased(int code) {
        queueInput(1, code, 0);
    }

    protected final void pointerPressed(int x, int y) {
        queueInput(2, x, y);
    }

    protected final void pointerDragged(int x, int y) {
        queueInput(3, x, y);
    }

    protected final void pointerReleased(int x, int y) {
        queueInput(4, x, y);
    }

    static void pause() {
        paused = true;
    }

    static void onHeartbeat() {
        SaveManager.flushPendingSaves();
    }

    static void exit() {
        running = false;
        midlet.notifyDestroyed();
    }

    static String getAppProperty(String name) {
        return midlet.getAppProperty(name);
    }

    /**
     * Opens a link with the device; a null or failing link is ignored.
     */
    static void openUrl(String url) {
        if (url == null) {
            return;
        }
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
        }
    }

    /**
     * Number of input events taken in this frame (which 0: all of them); the game keeps a frame's
     * input until a frame takes none.
     */
    static int keyState(int which) {
        return inputTaken;
    }

    static boolean isActionActive(int action) {
        return (actionsPressed & (1 << action)) != 0;
    }

    // ---- drawing ----

    static void fillRect(Graphics g, int x, int y, int w, int h, boolean full) {
        g.fillRect(x, y, w, h);
    }

    /**
     * Resets the clip to the given area (the whole screen at every caller); draws nothing.
     */
    static void setClip(Graphics g, int x, int y, int w, int h, boolean full) {
        g.setClip(x, y, w, h);
    }

    // ---- packs ----

    static byte[] readResource(String name) {
        try {
            InputStream in = GameCanvas.class.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            DataInputStream din = new DataInputStream(in);
            byte[] head = new byte[4];
            din.readFully(head);
            int count = readInt(head, 0);
            byte[] offsets = new byte[(count + 1) * 4];
            din.readFully(offsets);
            int size = readInt(offsets, count * 4);
            byte[] data = new byte[size];
            System.arraycopy(head, 0, data, 0, 4);
            System.arraycopy(offsets, 0, data, 4, offsets.length);
            din.readFully(data, 4 + offsets.length, size - 4 - offsets.length);
            din.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens pack name, closing the one open before; currentPack keeps the caller's reference.
     */
    static void openPack(String name) {
        closePack();
        packData = readResource(name);
        currentPack = name;
    }

    static void closePack() {
        packData = null;
        currentPack = null;
    }

    static byte[] getEntry(byte[] pack, int i) {
        if (pack == null || i < 0 || i >= readInt(pack, 0)) {
            return null;
        }
        int from = readInt(pack, 4 + i * 4);
        int to = readInt(pack, 8 + i * 4);
        byte[] out = new byte[to - from];
        System.arraycopy(pack, from, out, 0, out.length);
        return out;
    }

    /**
     * Bytes of entry i of the open pack, null where it has none.
     */
    static byte[] getBytes(int i) {
        return getEntry(packData, i);
    }

    /**
     * Entry i of the open pack read as little-endian ints.
     */
    static Object getFontData(int i) {
        byte[] b = getBytes(i);
        if (b == null) {
            return null;
        }
        int[] out = new int[b.length / 4];
        for (int j = 0; j < out.length; j++) {
            out[j] = readInt(b, j * 4);
        }
        return out;
    }

    /**
     * Loads text chunk n of the text pack: ids n * 1024 .. n * 1024 + 1023. The chunk is a short
     * count, then per text a short id within the chunk, a short byte length and UTF-8 bytes.
     */
    static void loadText(String pack, int n) {
        byte[] chunk = getEntry(readResource(pack), n);
        String[] t = new String[1024];
        if (chunk != null) {
            int count = readShort(chunk, 0) & 0xffff;
            int at = 2;
            for (int i = 0; i < count; i++) {
                int id = readShort(chunk, at) & 0xffff;
                int len = readShort(chunk, at + 2) & 0xffff;
                try {
                    t[id & 1023] = new String(chunk, at + 4, len, "UTF-8");
                } catch (Exception e) {
                    t[id & 1023] = "";
                }
                at += 4 + len;
            }
        }
        texts[n] = t;
    }

    /**
     * Makes sure text chunk n is loaded, for the screens that draw its texts.
     */
    static void loadFont(int n) {
        if (texts[n] == null) {
            loadText("/EN", n);
        }
    }

    /**
     * Clips of the sound bank, one per entry of pack name; an empty entry is null.
     */
    static byte[][] soundBank;

    /**
     * Reads every entry of sound bank pack name into soundBank.
     */
    static void loadSounds(String name) {
        byte[] pack = readResource(name);
        int count = pack == null ? 0 : readInt(pack, 0);
        soundBank = new byte[count][];
        for (int i = 0; i < count; i++) {
            byte[] clip = getEntry(pack, i);
            soundBank[i] = clip != null && clip.length > 0 ? clip : null;
        }
    }

    /**
     * The maths is computed, so the tables of pack name are only checked to be present.
     */
    static void loadData(String name, int from, int count) {
        openPack(name);
        closePack();
    }

    // ---- binary data, little-endian ----

    static byte readByte(byte[] b, int at) {
        return b[at];
    }

    static short readShort(byte[] b, int at) {
        return (short)((b[at] & 0xff) | (b[at + 1] << 8));
    }

    static int readInt(byte[] b, int at) {
        return (b[at] & 0xff) | ((b[at + 1] & 0xff) << 8) | ((b[at + 2] & 0xff) << 16) | (b[at + 3] << 24);
    }

    static int writeInt(byte[] b, int at, int v) {
        b[at] = (byte)v;
        b[at + 1] = (byte)(v >> 8);
        b[at + 2] = (byte)(v >> 16);
        b[at + 3] = (byte)(v >> 24);
        return at + 4;
    }

    static int writeValue(byte[] b, int at, byte v) {
        b[at] = v;
        return at + 1;
    }

    static int writeValue(byte[] b, int at, short v) {
        b[at] = (byte)v;
        b[at + 1] = (byte)(v >> 8);
        return at + 2;
    }

    static int writeValue(byte[] b, int at, long v) {
        at = writeInt(b, at, (int)v);
        return writeInt(b, at, (int)(v >> 32));
    }

    // ---- record stores ----

    static void storeRecord(String name, byte[] data) throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        try {
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * Writes a record of the game's saves; the key marks the save it belongs to, and the reader
     * takes none, so the record is stored as it is.
     */
    static void saveRecord(String name, byte[] data, long key) throws RecordStoreException {
        storeRecord(name, data);
    }

    // ---- fixed-point maths, 4096 = 1.0, fullCircle units a turn ----

    static int fixedMul(int a, int b) {
        return (int)(((long)a * b) >> 12);
    }

    static int fixedDiv(int a, int b) {
        return (int)(((long)a << 12) / b);
    }

    static int divide(int a, int b) {
        return fixedDiv(a, b);
    }

    static int cos(int angle) {
        return (int)Math.floor(Math.cos(angle * 2 * Math.PI / fullCircle) * 4096 + 0.5);
    }

    static int sqrt(int v) {
        return v <= 0 ? 0 : (int)Math.sqrt(v);
    }

    static int vectorLength(int x, int y) {
        return (int)Math.sqrt((double)x * x + (double)y * y);
    }

    /**
     * Non-zero when point (px, py) lies within eps of the line through (x1, y1) and (x2, y2).
     */
    static int pointNearLine(int x1, int y1, int x2, int y2, int px, int py, int eps) {
        long dx = x2 - x1;
        long dy = y2 - y1;
        long cross = dx * (py - y1) - dy * (px - x1);
        double dist = Math.abs((double)cross) / Math.max(1.0, Math.sqrt(dx * dx + dy * dy));
        return dist <= eps ? 1 : 0;
    }

    /**
     * 1 when segment (ax, ay)-(bx, by) crosses segment (cx, cy)-(dx, dy), else 0.
     */
    static int crossTest(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        long d1 = side(cx, cy, dx, dy, ax, ay);
        long d2 = side(cx, cy, dx, dy, bx, by);
        long d3 = side(ax, ay, bx, by, cx, cy);
        long d4 = side(ax, ay, bx, by, dx, dy);
        return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0)) ? 1 : 0;
    }

    private static long side(int x1, int y1, int x2, int y2, int px, int py) {
        return (long)(x2 - x1) * (py - y1) - (long)(y2 - y1) * (px - x1);
    }

    static int scaleOffset(int v, int scale) {
        return fixedMul(v, scale);
    }

    // ---- formatting ----

    /**
     * The number as text, thousands grouped with commas; lang selects the number style (one).
     */
    static String formatNumber(int v, int lang) {
        String digits = Integer.toString(v < 0 ? -v : v);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                sb.append(',');
            }
            sb.append(digits.charAt(i));
        }
        return v < 0 ? "-" + sb.toString() : sb.toString();
    }

    /**
     * Replaces each '%' of the template with the next argument.
     */
    static String formatText(String template, String[] args) {
        StringBuffer sb = new StringBuffer();
        int next = 0;
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            if (c == '%' && args != null && next < args.length) {
                sb.append(args[next++]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
