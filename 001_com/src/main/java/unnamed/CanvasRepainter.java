/*
 * Runs a background thread that repaints the current canvas about every 100 ms and waits for each
 * repaint to finish. The constructor starts the thread at once, setCanvas swaps the target under
 * the shared lock, and a null canvas skips painting.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class CanvasRepainter implements Runnable {
	
	private long nextRepaint;
	private long interval;
	private Canvas canvas;
	private Object lock;
	private boolean running;
	
	public CanvasRepainter(int ignored) {
		this.nextRepaint = System.currentTimeMillis();
		this.lock = new Object();
		this.running = false;
		this.interval = 100L;
		this.start();
	}
	
	public final void start() {
		synchronized (this.lock) {
			if (!this.running) {
				this.running = true;
				(new Thread(this)).start();
			}
		}
	}
	
	public final void setCanvas(Canvas canvas) {
		synchronized (this.lock) {
			this.canvas = canvas;
		}
	}
	
	public final void run() {
		while (this.running) {
			try {
				// Sleeps only for the time left until nextRepaint, which is set before painting,
				// so a 30 ms paint leaves a 70 ms sleep.
				Thread.sleep(this.nextRepaint - System.currentTimeMillis());
			} catch (Throwable e) {
				// a negative delay or an interrupt just skips the wait
			}

			synchronized (this.lock) {
				try {
					this.nextRepaint = System.currentTimeMillis() + this.interval;
					if (this.canvas != null) {
						this.canvas.repaint();
						this.canvas.serviceRepaints();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}
}
