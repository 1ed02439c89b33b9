/*
 * Entry point: on first start it builds the canvas around a CardTableScreen, shows it and connects
 * to the server.
 */
package game.mj;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import common.MainCanvas;

/**
 * Starts the mahjong table: the canvas with the table screen, connected to the game's server.
 */
public final class MahjongMIDlet extends MIDlet {
    protected final void startApp() {
        // startApp runs again after a pause, and the existing canvas and connection are kept.
        if (MainCanvas.getInstance() != null)
            return; // 从暂停恢复
        MainCanvas canvas = new MainCanvas(new CardTableScreen());
        Display.getDisplay(this).setCurrent(canvas);
        canvas.connect();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
