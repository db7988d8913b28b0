/*
 * Gives keypad devices a pointer. The key handlers add input impulses under the canvas lock. A
 * MotionThread calls motionLoop, which every 50 ms turns input into velocity and cursor movement.
 * While 0 is held, motionLoop calls pointerPressed until the cursor moves, and pointerDragged
 * after that. paint draws the cursor ring for five seconds after the last input. Subclasses
 * override the pointer methods and call super for keys and paint.
 */
package com.jallaria.mobile.jfog;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A canvas with a key-driven cursor. The arrow keys push the cursor, and holding 0 turns its
 * motion into pointer press and drag calls; releasing 0 sends pointerReleased.
 */
public class PointerCanvas extends Canvas {
    /**
     * pressed follows the 0 key; dragging records that a press has already been sent for the
     * current hold.
     */
    private boolean pressed = false, dragging = false;
    /**
     * Starting at -1 means the first press always counts as moved, since the cursor is never
     * negative.
     */
    private int     lastPx = -1, lastPy = -1;
    private int     width, height;
    /**
     * Floats let sub-pixel velocity add up between ticks.
     */
    private float   cursorX, cursorY;
    private float   velX = 0, velY = 0, inputX = 0, inputY = 0;
    /**
     * Holds the time until which the cursor ring is shown, not the time of the last input.
     */
    private long    lastInput = System.currentTimeMillis();

    public PointerCanvas() {
        centerPointer();
        new MotionThread(this);
    }

    private void centerPointer() {
        width   = getWidth();
        height  = getHeight();
        // For example, 240x320 puts the cursor at (120, 160); width and height are also the bounds
        // for clamping.
        cursorX = width / 2;
        cursorY = height / 2;
    }

    protected synchronized void keyPressed(int keyCode) {
        switch (keyCode) {
        case Canvas.KEY_NUM0:
            pressed = true;
            resetIdleTimer();
            break;
        }
        switch (getGameAction(keyCode)) {
        case Canvas.UP:
            // Each press adds 0.5, and motionLoop clamps input to ±1, so two quick presses give
            // full push.
            inputY -= 0.5f;
            resetIdleTimer();
            break;
        case Canvas.DOWN:
            inputY += 0.5f;
            resetIdleTimer();
            break;
        case Canvas.LEFT:
            inputX -= 0.5f;
            resetIdleTimer();
            break;
        case Canvas.RIGHT:
            inputX += 0.5f;
            resetIdleTimer();
            break;
        case Canvas.KEY_NUM0:
            System.out.println("d");
            pointerPressed((int) cursorX, (int) cursorY);
            resetIdleTimer();
            break;
        }
        super.keyPressed(keyCode);
    }

    protected synchronized void keyReleased(int keyCode) {
        switch (keyCode) {
        case Canvas.KEY_NUM0:
            pressed = false;
            pointerReleased((int) cursorX, (int) cursorY);
            resetIdleTimer();
            break;
        }
        super.keyReleased(keyCode);
    }

    private void resetIdleTimer() {
        // Set five seconds ahead, so paint shows the ring for five seconds after each input.
        lastInput = System.currentTimeMillis() + 5000;
    }

    protected void keyRepeated(int keyCode) {
        // A held key keeps adding input, as if pressed again.
        keyPressed(keyCode);
    }

    protected void paint(Graphics g) {
        if (System.currentTimeMillis() < lastInput) {
            g.setColor(0xff000000);
            g.drawArc((int) cursorX - 5, (int) cursorY - 5, 10, 10, 0, 360);
        }
    }

    protected void sizeChanged(int width, int height) {
        centerPointer();
    }

    public final void motionLoop() {
        while (true) {
            try {
                // Each tick holds the canvas lock, which keyPressed and keyReleased also take, so no
                // key input is lost between a read and a write here.
                synchronized (this) {
                    // Clamped first, so repeated presses cannot build up more than ±1.
                    inputX = Math.min(1, Math.max(-1, inputX));
                    inputY = Math.min(1, Math.max(-1, inputY));
                
                    // Velocity loses 15% per tick before new input is added, then is capped at 3
                    // px per tick (60 px a second at 50 ms). With one press of 0.5, the cursor
                    // moves 0.5 on tick one; input then falls to 0.325, giving 0.425 + 0.325 =
                    // 0.75 on tick two.
                    velX *= 0.85f;
                    velY *= 0.85f;
                
                    velX += inputX;
                    velY += inputY;
                
                    velX = Math.min(3, Math.max(-3, velX));
                    velY = Math.min(3, Math.max(-3, velY));
                
                    cursorX += velX;
                    cursorY += velY;
                
                    // Keeps the cursor within 0 to width - 1 and 0 to height - 1.
                    cursorX = Math.min(width - 1, Math.max(0, cursorX));
                    cursorY = Math.min(height - 1, Math.max(0, cursorY));
                
                    // Input fades by 35% per tick, so a single press dies away.
                    inputX *= 0.65f;
                    inputY *= 0.65f;
                
                    if (pressed) {
                        if (dragging) {
                            pointerDragged((int) cursorX, (int) cursorY);
                        } else {
                            pointerPressed((int) cursorX, (int) cursorY);
                            if ((int) cursorX != lastPx || (int) cursorY != lastPy) {
                                dragging = true;
                                lastPx   = (int) cursorX;
                                lastPy   = (int) cursorY;
                            }
                        }
                    } else {
                        // Releasing 0 ends the drag, so the next hold starts with a press.
                        dragging = false;
                    }
                }
                
                // The sleep is outside the lock, so key handlers can run between ticks.
                Thread.sleep(50);
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
