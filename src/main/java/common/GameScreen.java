/*
 * Base for a table screen. It keeps the round's shared state in static fields, which the canvas
 * and the hand rules also read and write. It turns the server's join message into seat arrays and
 * the waiting view, and passes every other message on to the subclass. The subclass supplies
 * create, newLocal, timerTask, paintScreen, onKeyEvent, processMsg and onGameStart. MainCanvas
 * calls dispatch from its reader thread and the other methods from its timer and key callbacks,
 * all under one lock. The static helpers split wire lists, apply score updates and draw avatars,
 * grid frames, boxes and outlined text.
 */
package common;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the game screens. The round's shared state lives in static fields; the framework
 * messages (20 table joined, 512 game start) are handled here and every other id goes to the
 * screen's processMsg.
 */
public abstract class GameScreen {
    /** 资源目录 */
    public static String resourcePath = "/";
    /** 玩家人数 */
    public static int iPlayerCount = 4;
    /** 自己的座位 */
    public static int iMeSeat;
    /** 当前轮到的座位 */
    public static int iLastGetCardSeat = -1;
    /** 界面状态：-2 等待开局 102 牌局中 -103 胡牌结算 -104 流局 -4 离开 */
    public static int cStatus;
    /** 倒计时秒数，MainCanvas 每秒减一 */
    public static int StartTime = -1;
    /** 提示框所在座位与剩余显示秒数 */
    public static int ToastUserSite = -1;
    public static int ToastShowTimes;
    public static int toastLineCount;
    public static String toastLine1, toastLine2, toastLine3;
    /** 各座位用户号，-1 为空位 */
    public static int[] seatUserIds;
    /** 各座位积分 */
    public static int[] seatScores = new int[4];
    /** 等待界面的提示文字 */
    public static String statusText = "";
    /** 头像图：一行 8 帧 */
    public static Image imgAvatar;
    public static int avatarStripWidth, avatarHeight;
    /** 挂起按钮（仅触屏） */
    public static Image imgIdle;
    public static int IdleX, IdleY;

    public abstract void create();

    public abstract void newLocal();

    public abstract void timerTask();

    public abstract void paintScreen(Graphics g);

    public abstract void onKeyEvent(int keyCode, int gameAction);

    public abstract void processMsg(Message message);

    protected abstract void onGameStart(Message message);

    /**
     * 分发服务器消息
     */
    public final void dispatch(Message message) {
        switch (message.getId()) {
            case 20: // 入座
                // getInt reads a missing key as 0, so a join without players gives zero-length
                // seat arrays.
                iPlayerCount = message.getInt("players");
                iMeSeat = message.getInt("seat");
                // Example: uids "101;102;103;104" with 4 players gives seatUserIds
                // {101,102,103,104}. With only "101;102", seats 2 and 3 get -1.
                Vector uids = split(message.getString("uids"), ';');
                // Both arrays are rebuilt before create() runs, so create sees the new seat count
                // and every score starts at zero.
                seatUserIds = new int[iPlayerCount];
                seatScores = new int[iPlayerCount];
                for (int i = 0; i < iPlayerCount; i++) {
                    seatUserIds[i] = i < uids.size() ? Integer.parseInt((String) uids.elementAt(i)) : -1;
                }
                // The avatar strip is loaded once per run and kept across later joins.
                if (imgAvatar == null) {
                    imgAvatar = MainCanvas.loadImage(resourcePath + "head.png");
                    avatarStripWidth = imgAvatar.getWidth();
                    avatarHeight = imgAvatar.getHeight();
                }
                // create() runs before showWaiting(), so any status that create sets is replaced
                // by the waiting status and text.
                create();
                showWaiting();
                return;

            case 512: // 开局
                onGameStart(message);
                return;

            default:
                processMsg(message);
                return;
        }
    }

    /**
     * 回到等待界面，等下一局开始
     */
    public final void showWaiting() {
        // MainCanvas also calls this after a key leaves a finished round.
        statusText = "等待开局...";
        cStatus = -2;
        refresh();
    }

    public static void refresh() {
        MainCanvas.getInstance().repaint();
    }

    /**
     * Seats run from 0 to iPlayerCount-1 and wrap: with 4 players, seat 3 is followed by seat 0.
     */
    public static int nextSeat(int seat) {
        return (seat + 1) % iPlayerCount;
    }

    /**
     * "a;b;c" 按分隔符拆开，空串得到空表
     */
    public static Vector split(String s, char separator) {
        // Example: "a;b" gives ["a","b"], while "a;" gives ["a",""], because the text after the
        // last separator is always added. Null or "" gives an empty list.
        Vector parts = new Vector();
        if (s == null || s.length() == 0)
            return parts;
        int start = 0;
        int end;
        while ((end = s.indexOf(separator, start)) != -1) {
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        parts.addElement(s.substring(start));
        return parts;
    }

    /**
     * 更新各座位积分：score0, score1, ...
     */
    public static void updateScores(Message message) {
        // Only keys present in the message change a score. On a 4-seat table, "score1=8" alone
        // sets seatScores[1] and leaves the others as they are. A non-numeric value makes parseInt
        // throw.
        for (int i = 0; i < seatScores.length; i++) {
            String score = message.getString("score" + i);
            if (score != null)
                seatScores[i] = Integer.parseInt(score);
        }
    }

    /**
     * 画座位头像（头像图中的一帧），积分写在旁边
     */
    public static void drawAvatar(Graphics g, int site, int x, int y) {
        // Width of one frame, since the strip holds eight frames side by side.
        int w = avatarStripWidth / 8;
        // The frame is chosen by seat and wraps after eight seats.
        drawFrame(g, imgAvatar, x, y, 8, 1, site % 8, 0);
        g.setColor(255, 255, 255);
        String score = String.valueOf(seatScores[site]);
        // The score goes on the side that faces the screen centre. With frames 32 wide on a
        // 240-wide screen, x=10 gives a centre of 26, which is below 120, so the text starts at
        // x+33 anchored left. Otherwise it ends at x-1 anchored right.
        if (x + w / 2 < MainCanvas.FRAME_WIDTH / 2)
            drawOutlinedText(g, score, x + w + 1, y, Graphics.LEFT | Graphics.TOP);
        else
            drawOutlinedText(g, score, x - 1, y, Graphics.RIGHT | Graphics.TOP);
    }

    /**
     * 画图片网格中的一格
     */
    public static void drawFrame(Graphics g, Image img, int x, int y, int cols, int rows, int col, int row) {
        // Example: an image 256 wide with 8 columns gives cells 32 wide. For col 3 the image is
        // drawn at x-96, so that cell lands at x.
        int w = img.getWidth() / cols;
        int h = img.getHeight() / rows;
        // The old clip is saved because clipRect only narrows it. Restoring it keeps later drawing
        // from being cut to this cell.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawImage(img, x - col * w, y - row * h, Graphics.LEFT | Graphics.TOP);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * 提示框：浅色底，深色边
     */
    public static void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(255, 255, 204);
        g.fillRect(x, y, w, h);
        g.setColor(64, 64, 64);
        // drawRect covers one pixel more than its width and height, so w-1 and h-1 keep the border
        // inside the filled area.
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * 描边文字：以当前颜色书写，四周描深色
     */
    public static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor) {
        // The caller's colour is saved and the four offset copies are drawn in black. The text is
        // then drawn on top in the saved colour, which is left as the current colour.
        int color = g.getColor();
        g.setColor(0);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }
}
