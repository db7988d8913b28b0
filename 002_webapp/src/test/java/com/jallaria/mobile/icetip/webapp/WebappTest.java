/*
 * Runs the web app MIDlet with its JAD, checks its splash, then checks the URL request it sends
 * and that it ends. The splash shows an icon above a row of 20 dots in which one lit dot advances
 * frame by frame. A message listener records the request text and when it came, and the second job
 * compares those times with the start to check the waits around the request.
 */
package com.jallaria.mobile.icetip.webapp;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Starts the web app headless in MicroEmulator with its JAD, loaded as the emulator's window loads
 * it. The splash is checked first, within the 3 s before the request.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebappTest {
    /**
     * LIT marks the one lit dot and DOT the others, both compared exactly.
     */
    private static final int ICON = 0x40a0e0, LIT = 0xd0fe18, DOT = 0x8ca723;
    private static MIDlet midlet;
    private static long started;
    /**
     * Volatile because the emulator's listener writes these fields on its own thread while the
     * test thread polls them.
     */
    private static volatile long requested;
    private static volatile String request;

    @BeforeClass
    public static void start() {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                request = text;
                requested = System.currentTimeMillis();
            }
        });
        started = System.currentTimeMillis();
        // The JAD given with --propertiesjad is what makes getAppProperty("url") return a value.
        Headless.main(new String[] { "com.jallaria.mobile.icetip.webapp.Midlet", "--propertiesjad", "webapp.jad" });
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    @Test
    public void job6SplashShowsTheIconAndMovesTheLitDot() throws Exception {
        await("the splash", () -> {
            DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
            return display != null && display.getCurrent() != null && display.isFullScreenMode();
        });
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        assertEquals("com.jallaria.mobile.icetip.webapp.SplashCanvas", display.getCurrent().getClass().getName());
        Image img = Image.createImage(display.getCurrent().getWidth(), display.getCurrent().getHeight());
        // w and h are the centre of the canvas.
        int w = img.getWidth() / 2, h = img.getHeight() / 2;
        // The splash's own thread paints too, so a pair of frames is taken again until none came between.
        for (int tries = 0; ; tries++) {
            display.paint(img.getGraphics());
            int before = litDot(img, w, h + 5);
            display.paint(img.getGraphics());
            // Two paints in a row must advance the lit dot by exactly one, wrapping from 19 to 0.
            if (litDot(img, w, h + 5) == (before + 1) % 20) {
                break;
            }
            assertTrue(tries < 5);
        }
        assertEquals(0x3b3b3b, rgb(img, 0, 0));
        // The icon colour is checked 24 rows above the centre.
        assertEquals(ICON, rgb(img, w, h - 24));
    }

    @Test
    public void job7OpensTheJadUrlThenEnds() throws Exception {
        await("the request", () -> request != null);
        assertNotNull(midlet.getAppProperty("url"));
        assertEquals("MIDlet requests that the device handle the following URL: " + midlet.getAppProperty("url"), request);
        // A 2900 ms bound leaves a margin under the 3 s wait.
        assertTrue(requested - started >= 2900);
        await("the end", () -> MIDletBridge.getMIDletContext(midlet) == null);
        // The MIDlet also ends no sooner than about 3 s after the request.
        assertTrue(System.currentTimeMillis() - requested >= 2900);
    }

    /** Returns the one lit dot of the row of 20, each 4 wide with a gap of 1. */
    private static int litDot(Image img, int centre, int y) {
        int lit = -1;
        for (int i = 0; i < 20; i++) {
            // Dot i is read at centre - 49 + 5i, so the 20 dots span from 49 pixels left to 46
            // right of the centre.
            int rgb = rgb(img, centre - 49 + 5 * i, y);
            if (rgb == LIT) {
                // A second lit dot fails the test.
                assertEquals(-1, lit);
                lit = i;
            } else {
                assertEquals(DOT, rgb);
            }
        }
        return lit;
    }

    private static int rgb(Image img, int x, int y) {
        int[] pixel = new int[1];
        img.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Waits up to 8 s, long enough to cover the wait before the request and the wait after it.
        for (long end = System.currentTimeMillis() + 8000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }
}
