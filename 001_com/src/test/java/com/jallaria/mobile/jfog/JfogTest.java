/*
 * Drives the jfog MIDlet through MicroEmulator's display and checks single pixels of off-screen
 * paints against known colours. start launches it and stores the shared midlet and display, and
 * each job works on the screen the earlier jobs left, so a job run alone may fail. paint copies
 * the current canvas into a 176 by 220 image, rgb reads one pixel, isOneOf compares it with a
 * tolerance, await polls a condition, and handled waits until sent events reach the canvas. The
 * later tests build FogLayer, Particle and PointerCanvas objects directly and draw or poll them
 * without the emulator.
 */
package com.jallaria.mobile.jfog;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts jfog headless in MicroEmulator, which loads it as its window does, and sends it keys and
 * pointer events through the emulator's display. The jobs run in name order, the start first and
 * the exit last; the rules after them need no running MIDlet. Checks of the fog stay above the
 * strokes, since particles clear trails below them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JfogTest {
    /**
     * The background is one of BACKGROUNDS and fog pixels match one of FOGS, each compared through
     * isOneOf's tolerance, while the splash is checked exactly.
     */
    private static final int SPLASH = 0xf0a020;
    private static final int[] BACKGROUNDS = { 0x2e6b30, 0x24467a, 0x7a2e24 }, FOGS = { 0xd0d0d0, 0xe8e8e0 };
    private static MIDlet midlet;
    private static DisplayAccess display;

    @BeforeClass
    public static void start() throws Exception {
        Headless.main(new String[] { "com.jallaria.mobile.jfog.Midlet" });
        midlet = MIDletBridge.getCurrentMIDlet();
        // The assignment inside the condition sets display as a side effect, so it is ready once
        // await returns.
        await("the canvas", () -> (display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess()) != null
                                  && display.getCurrent() != null);
        assertEquals("com.jallaria.mobile.jfog.FogCanvas", display.getCurrent().getClass().getName());
    }

    @Test
    public void job1StartShowsBlackThenTheSplashOnABackground() throws Exception {
        // The first paint, before the setup ends, is black at 5,5.
        assertEquals(0x000000, rgb(paint(), 5, 5));
        // A touch while the setup runs is ignored, and the setup still ends.
        display.pointerPressed(88, 110);
        await("the splash", () -> rgb(paint(), 88, 110) == SPLASH);
        assertTrue(isOneOf(BACKGROUNDS, rgb(paint(), 5, 5)));
        // MicroEmulator 2.0.3 wakes one of the threads waiting in serviceRepaints at a time, and the
        // setup's wait can leave CanvasRepainter's waiting: one more repaint frees it.
        ((Canvas) display.getCurrent()).repaint();
    }

    @Test
    public void job2FireHidesTheSplashUnderTheFog() throws Exception {
        press(Canvas.FIRE);
        Image img = paint();
        assertTrue(isOneOf(FOGS, rgb(img, 88, 110)));
        // The opposite corners of the 176 by 220 paint must match.
        assertEquals(rgb(img, 0, 0), rgb(img, 175, 219));
        // CanvasRepainter has the emulator paint the canvas onto its screen.
        await("the fog on the screen", () -> isOneOf(FOGS, rgb(DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage(), 88, 110)));
    }

    @Test
    public void job3BrushShrinksOnFastMovesAndGrowsOnSlowOnes() throws Exception {
        press(Canvas.FIRE);
        display.pointerPressed(20, 150);
        // Eight drags 10 pixels apart, each handled before the next, so the emulator cannot merge
        // them into one longer move.
        for (int x = 30; x <= 100; x += 10) {
            display.pointerDragged(x, 150);
            handled();
        }
        // Fast moves leave brush 8: its rim 8 rows up, nothing 9 rows up.
        await("the fast stroke", () -> isOneOf(BACKGROUNDS, rgb(paint(), 100, 150)));
        Image img = paint();
        assertTrue(isOneOf(FOGS, rgb(img, 95, 141)));
        // A pixel that is neither fog nor background is a half-cleared rim pixel, here 8 rows
        // above the stroke at 150.
        assertFalse(isOneOf(FOGS, rgb(img, 95, 142)) || isOneOf(BACKGROUNDS, rgb(img, 95, 142)));
        // Slow moves grow it to 14 and no further: the core reaches 12 rows up, and 9,9 off is rim.
        for (int i = 0; i < 10; i++) {
            display.pointerDragged(100, 150);
            handled();
        }
        // 150 - 138 = 12 rows up, so the grown core is cleared to the background.
        await("the grown spot", () -> isOneOf(BACKGROUNDS, rgb(paint(), 100, 138)));
        img = paint();
        // The point 9 right and 9 up of 100,150 is rim, neither fog nor background.
        assertFalse(isOneOf(FOGS, rgb(img, 109, 141)) || isOneOf(BACKGROUNDS, rgb(img, 109, 141)));
    }

    @Test
    public void job3PointerPressAndDragWipeTheFog() throws Exception {
        press(Canvas.FIRE);
        display.pointerPressed(30, 60);
        display.pointerDragged(130, 60);
        await("the stroke", () -> {
            Image img = paint();
            return isOneOf(BACKGROUNDS, rgb(img, 30, 60)) && isOneOf(BACKGROUNDS, rgb(img, 80, 60)) && isOneOf(BACKGROUNDS, rgb(img, 130, 60));
        });
        // Twenty rows above the middle of the stroke the fog is still whole.
        assertTrue(isOneOf(FOGS, rgb(paint(), 80, 40)));
    }

    @Test
    public void job4KeysMoveTheCursorAndHolding0Wipes() throws Exception {
        press(Canvas.FIRE);
        // Holding 0 without a release keeps the stroke going while the cursor moves.
        display.keyPressed(Canvas.KEY_NUM0);
        // The cursor, centred at 88,110 on the full screen, goes down to its bottom row.
        await("the cursor's stroke", () -> {
            // Each poll sends one more DOWN, so the cursor keeps moving until the stroke reaches
            // the bottom row 219.
            display.keyPressed(DeviceFactory.getDevice().getInputMethod().getKeyCode(Canvas.DOWN));
            Image img = paint();
            return isOneOf(BACKGROUNDS, rgb(img, 88, 150)) && isOneOf(BACKGROUNDS, rgb(img, 88, 219));
        });
        display.keyReleased(Canvas.KEY_NUM0);
        // Row 214 is read whole and scanned for a pure black pixel, the cursor ring near the
        // bottom.
        int[] row = new int[176];
        paint().getRGB(row, 0, 176, 0, 214, 176, 1);
        assertTrue("the cursor ring", Arrays.stream(row).anyMatch(pixel -> (pixel & 0xffffff) == 0));
    }

    @Test
    public void job5GameKeyEndsTheMidlet() throws Exception {
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        display.keyPressed(DeviceFactory.getDevice().getInputMethod().getKeyCode(Canvas.GAME_A));
        // The context is gone once the MIDlet has been destroyed.
        await("the end", () -> MIDletBridge.getMIDletContext(midlet) == null);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void layerClearsTheCoreHalvesTheRimAndClipsAtEdges() throws Exception {
        FogLayer layer = blackLayer();
        // The spot at 20,20 with size 10 clears pixels up to 10 rows away, as the checks below
        // show.
        layer.addSpot(20, 20, 10);
        // Its rim covers the first blot's core, which stays clear.
        layer.addSpot(37, 20, 10);
        // These two spots lie partly outside the 40 by 40 layer.
        layer.addSpot(0, 5, 3);
        layer.addSpot(5, 0, 3);
        // render draws onto a fresh mutable image, which starts white, so cleared fog shows white.
        await("the blots", () -> rgb(render(layer), 5, 1) == 0xffffff);
        Image img = render(layer);
        // 28,20 lies inside both spots and stays white.
        assertEquals(0xffffff, rgb(img, 28, 20));
        assertEquals(0xffffff, rgb(img, 20, 20));
        // 20,11 is 9 rows up, in the rim: the blue channel is about half of 0xff, within 1.
        assertEquals(0x7f, rgb(img, 20, 11) & 0xff, 1);
        assertEquals(0x000000, rgb(img, 20, 9));
        // 39,5 is 15 rows from the second spot's centre and lies outside every spot.
        assertEquals(0x000000, rgb(img, 39, 5));
    }

    @Test
    public void strokeLinePlacesOneBlotARowOfASteepStrokeGoingDownOrUp() throws Exception {
        FogLayer layer = blackLayer();
        layer.strokeLine(2, 2, 4, 22, 1);
        layer.strokeLine(24, 2, 22, 22, 1);
        await("the strokes", () -> rgb(render(layer), 22, 22) == 0xffffff);
        Image img = render(layer);
        for (int y = 2; y <= 22; y++) {
            // The expected column moves by integer division, e.g. y 12 gives 2 + 10 / 10 = 3 and y
            // 22 gives 4.
            assertEquals(0xffffff, rgb(img, 2 + (y - 2) / 10, y));
            assertEquals(0xffffff, rgb(img, 22 + (22 - y) / 10, y));
        }
    }

    @Test
    public void particleDiesAtItsLifetime() {
        // A Particle with third argument 1 is dead after one step.
        Particle particle = new Particle(0, 0, 1);
        particle.step();
        assertTrue(particle.isDead());
    }

    @Test
    public void pointerCanvasClampsTheCursorAndSwitchesFromPressToDragToRelease() throws Exception {
        // Each call is stored as {kind, x}, with kind 0 for press, 1 for drag and 2 for release.
        final Vector calls = new Vector();
        PointerCanvas pointer = new PointerCanvas() {
            protected void pointerPressed(int x, int y) {
                calls.addElement(new int[] { 0, x });
            }
            protected void pointerDragged(int x, int y) {
                calls.addElement(new int[] { 1, x });
            }
            protected void pointerReleased(int x, int y) {
                calls.addElement(new int[] { 2, x });
            }
        };
        pointer.keyPressed(Canvas.KEY_NUM0);
        // LEFT is sent every 40 ms until the last call reports x 0, failing after 100 tries.
        for (int i = 0; calls.isEmpty() || ((int[]) calls.lastElement())[1] > 0; i++) {
            assertTrue(i < 100);
            pointer.keyPressed(pointer.getKeyCode(Canvas.LEFT));
            Thread.sleep(40);
        }
        Thread.sleep(200);
        pointer.keyReleased(Canvas.KEY_NUM0);
        Thread.sleep(100);
        int released = calls.size();
        assertEquals(0, ((int[]) calls.elementAt(0))[0]);
        for (int i = 1; i < released - 1; i++) {
            int[] call = (int[]) calls.elementAt(i), last = (int[]) calls.elementAt(i - 1);
            assertEquals(1, call[0]);
            // The x never falls below 0, and each drag moves at most 3 pixels left of the one
            // before.
            assertTrue(call[1] >= 0 && last[1] - call[1] <= 3);
        }
        assertArrayEquals(new int[] { 2, 0 }, (int[]) calls.lastElement());
        Thread.sleep(100);
        // Nothing more arrives once the release has been reported.
        assertEquals(released, calls.size());
        pointer.keyPressed(Canvas.KEY_NUM0);
        await("a new press", () -> calls.size() > released);
        // A new hold of 0 starts again with a press, not a drag.
        assertEquals(0, ((int[]) calls.elementAt(released))[0]);
    }

    private static void press(int gameAction) throws InterruptedException {
        display.keyPressed(DeviceFactory.getDevice().getInputMethod().getKeyCode(gameAction));
        handled();
    }

    /** Waits until the emulator has handed the canvas every event sent so far, as it merges drags. */
    private static void handled() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // callSerially runs its task after the events queued before it, so the count-down marks
        // them as delivered.
        display.getDisplay().callSerially(latch::countDown);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    private static Image paint() {
        Image img = Image.createImage(176, 220);
        display.paint(img.getGraphics());
        return img;
    }

    private static FogLayer blackLayer() {
        Image fog = Image.createImage(40, 40);
        Graphics g = fog.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 40);
        FogLayer layer = new FogLayer();
        layer.load(fog, 40, 40);
        return layer;
    }

    private static Image render(FogLayer layer) {
        Image img = Image.createImage(40, 40);
        layer.render(img.getGraphics());
        return img;
    }

    private static int rgb(Image img, int x, int y) {
        int[] pixel = new int[1];
        img.getRGB(pixel, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte.
        return pixel[0] & 0xffffff;
    }

    private static boolean isOneOf(int[] colours, int rgb) {
        for (int i = 0; i < colours.length; i++) {
            int c = colours[i];
            // A colour matches when each of its red, green and blue channels differs from the
            // listed one by less than 8.
            if (Math.abs((c >> 16) - (rgb >> 16)) < 8 && Math.abs((c >> 8 & 0xff) - (rgb >> 8 & 0xff)) < 8
                    && Math.abs((c & 0xff) - (rgb & 0xff)) < 8) {
                return true;
            }
        }
        return false;
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms and fails once 5 seconds pass.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }
}
