package com.jallaria.mobile.jfog;

// Runs the canvas's cursor motion loop on its own thread.

final class MotionThread implements Runnable {
    private PointerCanvas canvas;

    /**
     * The loop starts inside this constructor, so motionLoop can run before the canvas constructor
     * that called it has finished.
     */
    public MotionThread(PointerCanvas canvas) {
        this.canvas = canvas;
        new Thread(this).start();
    }

    public final void run() {
        canvas.motionLoop();
    }
}
