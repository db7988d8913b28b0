/*
 * Shows a background image under a fog layer that the user wipes away, with a splash image first.
 * The constructor runs setUp on a new thread. setUp goes full screen, reads the screen size capped
 * at 320, creates the FogLayer, loads a scene and then sets started. Pointer events, whether real
 * or sent by the PointerCanvas cursor, become addSpot or strokeLine calls on the renderer. The
 * brush radius shrinks while the pointer moves and grows while it stays still. FIRE hides the
 * splash and loads a new scene, and game keys A to D end the MIDlet.
 */
package com.jallaria.mobile.jfog;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.CanvasRepainter;

public final class FogCanvas extends PointerCanvas implements Runnable {
    /**
     * Stays false until setUp has finished; paint and the pointer handlers check it before
     * touching the renderer.
     */
    private boolean        started      = false;
    private Image          background;
    /**
     * width and height are the capped screen size and also the size of the fog pixel buffer; lastX
     * and lastY mark where the last stroke ended.
     */
    private int            lastX, lastY, width, height;
    private FogLayer       renderer;
    /**
     * Radius given to each blot; pointerPressed and loadScene reset it to 11.
     */
    private int            brushSize    = 15;
    private CanvasRepainter ticker;
    private Image          splash;
    private boolean        showSplash   = true;
    private Object         setUpLock    = new Object();

    /**
     * Returns before setUp is done, so the first frames are painted black.
     */
    public FogCanvas() {
        new Thread(this).start();
    }

    protected final void paint(Graphics g) {
	try {
            // Only black is drawn until setUp has finished.
            if (!started) {
                g.setColor(0xff000000);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            else {
                if (background != null) {
                    g.drawImage(background, 0, 0,
                                Graphics.LEFT | Graphics.TOP);
                }
                // The splash is centred and the fog is not drawn while it shows; for example, a
                // width of 240 and a splash 100 wide give x = 70.
                if (showSplash) {
                    g.drawImage(splash,
                                width / 2 - splash.getWidth() / 2,
                                height / 2 - splash.getHeight() / 2,
                                Graphics.LEFT | Graphics.TOP);
                }
                else {
                    if (renderer != null) {
                        renderer.render(g);
                    }
                }
                // Draws the cursor ring on top of everything else.
                super.paint(g);
            }
	}
	catch (Throwable e) {
            e.printStackTrace();
	}
    }

    protected final synchronized void pointerReleased(int x, int y) {
    }

    protected final synchronized void pointerDragged(int x, int y) {
        if (!started) {
            return;
        }
        // lastX and lastY change only when a stroke is drawn, so small moves add up until the
        // pointer is more than one pixel from the last stroke end. Each stroke shrinks the brush
        // by one down to 8, and each still spot grows it by one up to 14; from 11, three strokes
        // reach 8 and it stays there.
        if (Math.abs(x - lastX) > 1 || Math.abs(y - lastY) > 1) {
            brushSize = Math.max(brushSize - 1, 8);
            renderer.strokeLine(lastX, lastY, x, y, brushSize);
            lastX = x;
            lastY = y;
        }
        else {
            brushSize = Math.min(brushSize + 1, 14);
            renderer.addSpot(x, y, brushSize);
        }
    }

    /**
     * Input before setUp has created the renderer and loaded the scene is ignored.
     */
    protected final synchronized void pointerPressed(int x, int y) {
        if (!started) {
            return;
        }
        brushSize = 11;
        lastX     = x;
        lastY     = y;
        renderer.addSpot(x, y, brushSize);
    }

    protected final synchronized void keyPressed(int keyCode) {
        // The cursor handling in PointerCanvas runs before the game actions below.
        super.keyPressed(keyCode);
        switch (getGameAction(keyCode)) {
        case Canvas.FIRE:
            showSplash = false;
            splash = null;
            // loadScene picks a new background and fog by the clock, so each FIRE can give a
            // different scene.
            loadScene();
            break;
        case Canvas.GAME_A:
            Midlet.getMidlet().notifyDestroyed();
            break;
        case Canvas.GAME_B:
            Midlet.getMidlet().notifyDestroyed();
            break;
        case Canvas.GAME_C:
            Midlet.getMidlet().notifyDestroyed();
            break;
        case Canvas.GAME_D:
            Midlet.getMidlet().notifyDestroyed();
            break;
        }
    }

    public final void run() {
        // One setup runs at a time. It does not hold the canvas lock, which the input handlers
        // take on the event thread that serviceRepaints waits for.
        synchronized (setUpLock) {
            setUp();
        }
    }

    /**
     * Setup is skipped when the capped size is unchanged. The sleep and repaint give full-screen
     * mode time to take effect before the size is read.
     */
    private void setUp() {
	try {
            // On the first run width and height are still 0, so setup goes ahead; on a 240x320
            // screen a later call that reads 240x320 again returns here.
            if (width == Math.min(getWidth(), 320) && height == Math.min(getHeight(), 320)) {
                return;
            }

            // The splash is loaded only while it is still meant to show; after FIRE, showSplash is
            // false, so it is never loaded again.
            if (showSplash && splash == null) {
                System.gc();
                splash = Image.createImage("/opening.png");
            }

	    // The ticker is created and started only on the first run.
	    if (ticker == null) {
		ticker = new CanvasRepainter(100);
		ticker.setCanvas(this);
                ticker.start();
	    }

            setFullScreenMode(true);
            Thread.sleep(500);
            repaint();
            serviceRepaints();
            // Each side is capped at 320; for example, a 360x640 screen gives 320x320.
            width     = Math.min(getWidth(), 320);
            height    = Math.min(getHeight(), 320);
            // The renderer is reused on later runs, and its load reallocates the pixel buffer only
            // when the size changes.
            if (renderer == null) {
                renderer  = new FogLayer();
            }
            loadScene();
            started = true;
	}
	catch (Throwable e) {
	    e.printStackTrace();
	}
    }

    private synchronized void loadScene() {
	try {
	    brushSize = 11;
	    // The old background is dropped and memory collected before the next image is decoded, so
	    // the two are not held at once.
	    background = null;
	    System.gc();
	    // The clock value mod 3 picks one of three backgrounds, and a second clock read mod 2
	    // picks one of two fogs; the two reads may differ.
	    background = Image.createImage("/bg (" + System.currentTimeMillis() % 3 + ").jpg");
	    renderer.load(Image.createImage("/fog" + System.currentTimeMillis() % 2 + ".png"), width, height);
	    System.gc();
	}
	catch (Throwable e) {
	    e.printStackTrace();
	}
    }

    protected final void sizeChanged(int w, int h) {
        // Setup runs again on a new thread, and the size check in setUp decides whether
        // any work is done.
        new Thread(this).start();
        super.sizeChanged(w, h);
    }
}
