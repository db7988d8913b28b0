/*
 * Shows a splash screen, waits three seconds, hands the "url" application property to the
 * platform, waits three more seconds and exits, all on a thread started by the constructor.
 */
package com.jallaria.mobile.icetip.webapp;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet implements Runnable {

    public Midlet() {
        try {
            new Thread(this).start();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void startApp() {}
    public void pauseApp() {}
    public void destroyApp(boolean unconditional) {}

    /**
     * Each stage has its own try block, so a failure while showing the splash or opening the URL
     * still lets the MIDlet exit.
     */
    public void run() {
        try {
            Display.getDisplay(this).setCurrent(new SplashCanvas());
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
			    	String url = getAppProperty("url");
						Thread.sleep(3000);
						platformRequest(url);
    		} catch (Throwable t) {
        		t.printStackTrace();
    		}
    		try {
        		Thread.sleep(3000);
            notifyDestroyed();
    		} catch (Throwable t) {
        		t.printStackTrace();
    		}
    }

}
