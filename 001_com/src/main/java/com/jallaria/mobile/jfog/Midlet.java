/*
 * Entry point: it stores itself in a static field so the canvas can call notifyDestroyed, then
 * creates the FogCanvas on another thread and makes it the current display; its lifecycle methods
 * do nothing.
 */
package com.jallaria.mobile.jfog;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet implements Runnable {
    private FogCanvas canvas;
    private static Midlet instance;

    public Midlet() {
        instance = this;
        new Thread(this).start();
    }

    public static Midlet getMidlet() {
        return instance;
    }

    public void startApp() { }
    public void pauseApp() { }
    public void destroyApp(boolean unconditional) { }

    public void run() {
        canvas = new FogCanvas();
        Display.getDisplay(this).setCurrent(canvas);
    }
}
