/*
 * Acts as the MIDlet entry point: the constructor publishes the instance statically and grabs the
 * display, startApp builds the game canvas and its thread only once, pauseApp forwards to the
 * canvas, and destroyApp drops the canvas before signalling destruction.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class DiamondMid extends MIDlet {

    private Display display;
    public GameCanvas screen;
    public static DiamondMid instance;

    public DiamondMid() {
        instance = this;
        display = Display.getDisplay(this);
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        screen = null;
        System.gc();
        notifyDestroyed();
    }

    protected void pauseApp() {
        screen.hideNotify();
    }

    protected void startApp() {
        display = Display.getDisplay(this); // 获得当前显示的对象
        // Resuming after a pause calls startApp again, so this check keeps a second canvas and
        // thread from being created.
        if (screen == null) { // 判断当前的游戏是否已经初始化
            screen = new GameCanvas(this); // 初始化游戏
            screen.startThread(); // 启动游戏线程
        }
        display.setCurrent(screen);
    }
}
