/*
 * Draws a full-screen splash with a dark background, an optional centred icon and a row of dots in
 * which the highlighted dot moves along; a thread started in the constructor repaints it every 100
 * milliseconds.
 */
package com.jallaria.mobile.icetip.webapp;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable {

    private Image icon;
    private int frameCount = 0;

    public SplashCanvas() {

        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);


        try {
            // If the image can't be loaded, icon stays null and paint skips it.
            icon = Image.createImage("/icon.png");
        } catch (Throwable t) {
        }

        new Thread(this).start();
    }

    @Override
    protected final void paint(Graphics g) {
        try {
            g.setColor(0xFF3B3B3B);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (icon != null) {
                // The icon's bottom edge sits at the vertical centre, just above the dot row.
                g.drawImage(icon, getWidth() / 2 - icon.getWidth() / 2, getHeight() / 2 - icon.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            frameCount++;
            int dotY = getHeight() / 2 + 5;
            int offset = 0;
            // Row of 20 dots; the highlighted one advances each frame
            for (int i = 0; i < 20; i++) {
                if (i == frameCount % 20) {
                    g.setColor(0xFFD0FE18);
                } else {
                    g.setColor(0xFF8CA723);
                }
                // Dot i is drawn at centre - 49 + 5i, because offset adds 4 and i adds 1 per step,
                // so the row spans from 49 pixels left of centre to 50 pixels right of it.
                g.fillRect(getWidth() / 2 - 49  + offset + i, dotY, 4, 4);
                offset += 4;
            }
        } catch (Throwable t) {
        }
    }

    public final void run() {
        try {
            setFullScreenMode(true);
        } catch (Throwable t) {
        }
        while (true) {
            try {
                repaint();
                // serviceRepaints waits for the pending paint to finish, so each frame is drawn
                // before the sleep.
                serviceRepaints();
                Thread.sleep(100);
            } catch (Throwable t) {
            }
        }
    }
}
