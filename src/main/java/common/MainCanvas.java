/*
 * Full-screen canvas that owns the single table screen and drives it from three sources. A reader
 * thread turns each received text line into a Message and dispatches it. A one-second timer counts
 * down GameScreen.StartTime and calls timerTask. Key presses go to the screen. All three paths
 * lock the canvas, so the screen never handles a message, a tick and a key at once; painting takes
 * no lock. send writes replies on the same socket once run has opened it.
 */
package common;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The one full-screen canvas. It draws the current screen, hands it the keys, ticks its timer
 * once a second and talks to the game's server over one socket, one text line a message. The
 * server's address is the system property mj.server (default socket://localhost:5130).
 */
public final class MainCanvas extends Canvas implements Runnable {
    public static int FRAME_WIDTH;
    public static int FRAME_HEIGHT;
    /** No screen handles a pointer tap, so the table is played with keys. */
    public static boolean hasPointer = false;

    /**
     * Set by the constructor and returned by getInstance. MahjongMIDlet checks it so that only one
     * canvas is ever built.
     */
    private static MainCanvas instance;
    private final GameScreen screen;
    private OutputStream out;

    public MainCanvas(GameScreen screen) {
        instance = this;
        this.screen = screen;
        setFullScreenMode(true);
        // The frame size is read after switching to full screen, and sizeChanged keeps it current.
        FRAME_WIDTH = getWidth();
        FRAME_HEIGHT = getHeight();
        // The first tick comes one second after construction, then one every second.
        new Timer().schedule(new TimerTask() {
            public void run() {
                tick();
            }
        }, 1000L, 1000L);
    }

    public static MainCanvas getInstance() {
        return instance;
    }

    /** 连接服务器并开始收消息 */
    public final void connect() {
        new Thread(this).start();
    }

    public final void run() {
        try {
            String server = System.getProperty("mj.server");
            // The address comes from the system property when it is set, so tests can point the
            // client at a local port.
            StreamConnection conn = (StreamConnection) Connector.open(server != null ? server : "socket://localhost:5130");
            InputStream in = conn.openInputStream();
            out = conn.openOutputStream();
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            // Characters are collected up to each '\n'. '\r' is dropped, so "\r\n" endings work
            // too, and empty lines are skipped.
            while ((c = reader.read()) != -1) {
                if (c != '\n') {
                    if (c != '\r')
                        line.append((char) c);
                    continue;
                }
                if (line.length() > 0) {
                    Message message = new Message(line.toString());
                    // Holds the same lock as tick and keyPressed.
                    synchronized (this) {
                        screen.dispatch(message);
                    }
                    repaint();
                }
                // Reading stops at end of stream or on any exception, and the connection is not
                // opened again.
                line.setLength(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 发送一行消息 */
    public final void send(String s) {
        try {
            // Until run has opened the stream, out is null. The resulting exception is caught and
            // printed, and the line is not sent.
            out.write((s + "\n").getBytes("UTF-8"));
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void tick() {
        // Stops at 0, so the countdown never goes below it; -1 (no countdown) is left as it is.
        if (GameScreen.StartTime > 0)
            GameScreen.StartTime--;
        screen.timerTask();
    }

    protected final void paint(Graphics g) {
        screen.paintScreen(g);
    }

    protected synchronized final void keyPressed(int keyCode) {
        screen.onKeyEvent(keyCode, getGameAction(keyCode));
        // 结算界面按键后离开本局，回到等待界面
        if (GameScreen.cStatus == -4) {
            screen.newLocal();
            screen.showWaiting();
        }
    }

    protected final void sizeChanged(int w, int h) {
        FRAME_WIDTH = w;
        FRAME_HEIGHT = h;
    }

    public static Image loadImage(String path) {
        try {
            // Returns null when the image cannot be created, so callers must check the result.
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("loadImage " + path + ": " + e);
            return null;
        }
    }

    /** 0 出牌 1 错误提示 2 吃碰杠胡 3 离开 */
    public static void playSound(int n) {
        try {
            // n picks one of four tones. An n outside 0..3 throws inside the try, and nothing is
            // played.
            Manager.playTone(new int[] { 72, 60, 76, 67 }[n], 120, 60);
        } catch (Exception e) {
            // 设备无声音
        }
    }
}
