/*
 * Keeps the fog as an ARGB pixel array copied from an image and drawn with alpha over the
 * background. addSpot and strokeLine queue blots in spots and sometimes spawn particles. A single
 * worker thread, started on the first load, loops forever. On each pass it clears a disc for each
 * queued blot, then moves each particle down one row and clears the pixel it reaches. The pixel
 * array, spots and particles are shared between caller threads and the worker. load has to run
 * before addSpot or strokeLine, which use spots and particles without null checks.
 */
package com.jallaria.mobile.jfog;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FogLayer implements Runnable {
    private int          width, height;
    /**
     * Row-major, with pixel (i, j) at index j * width + i.
     */
    private int          pixels[];
    /**
     * Queue of Blot objects in arrival order; the worker takes them from the head.
     */
    private Vector       spots;
    private Thread       worker  = null;
    private boolean      ready   = false;
    private Vector       particles;

    /**
     * Shared by every layer and seeded from the clock.
     */
    private static Random random = new Random(System.currentTimeMillis());

    public final synchronized void load(Image img, int swidth, int sheight) {
	try {
            ready     = false;
            spots     = null;
            particles = null;
            System.gc();
            // A buffer of the same size is kept; for example, 240x320 needs 76800 ints.
            if ((pixels == null) || (pixels.length != swidth * sheight)) {
                pixels = null;
                System.gc();
                pixels = new int[swidth * sheight];
            }
            // The image must cover swidth by sheight pixels; otherwise getRGB throws and the catch
            // below leaves ready false.
            img.getRGB(pixels, 0, swidth, 0, 0, swidth, sheight);
            spots     = new Vector();
            particles = new Vector();
            width     = swidth;
            height    = sheight;
            // The worker is started only once and keeps reading the fields, so it picks up a newly
            // loaded buffer.
            if (worker == null) {
                worker = new Thread(this);
                worker.start();
            }
            ready     = true;
            System.gc();
	}
	catch (Throwable e) {
            e.printStackTrace();
	}
    }

    public final void strokeLine(int ax, int ay, int bx, int by, int radius) {
	try {
            int x1, y1, x2, y2;
            if (bx < ax) {
                x1 = bx;  x2 = ax;
                y1 = by;  y2 = ay;
            }
            else {
                x1 = ax;  x2 = bx;
                y1 = ay;  y2 = by;
            }
            // After the swap x1 <= x2. A steep stroke gets one blot per row, and any other one
            // blot per x column. For example, (0,0) to (4,2) gives dydx 0.5 and rows 0,0,1,1,2.
            if (Math.abs(y2 - y1) > x2 - x1) {
                // A steep stroke from bottom to top still works: (0,4) to (2,0) gives dxdy -0.5,
                // so row 0 gets x = 0 + (int)(-0.5 * -4) = 2.
                float dxdy = (x2 - x1) / (float) (y2 - y1);
                for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                    int x = x1 + (int) (dxdy * (y - y1));
                    spots.addElement(new Blot(x, y, radius));
                    maybeSpawn(x, y);
		}
            } else {
                // Equal end points reach this branch with 0/0, which is NaN; (int) of NaN is 0, so
                // the one blot sits at (x1, y1).
                float dydx = (y2 - y1) / (float) (x2 - x1);
		for (int x = x1; x <= x2; x++) {
                    int y = y1 + (int) (dydx * (x - x1));
                    spots.addElement(new Blot(x, y, radius));
                    maybeSpawn(x, y);
		}
            }
	}
	catch (Throwable e) {
            e.printStackTrace();
	}
    }

    public final void addSpot(int x, int y, int radius) {
        spots.addElement(new Blot(x, y, radius));
        maybeSpawn(x, y);
    }

    /**
     * About one call in fifty, in a column of the layer, starts a particle here. Its age is its row
     * and its lifetime is the layer height, so it falls down column x.
     */
    private void maybeSpawn(int x, int y) {
        if (x < width && random.nextInt(50) == 0) {
            particles.addElement(new Particle(x, y, height));
        }
    }

    public final void render(Graphics g) {
	try {
            if (ready) {
                // Alpha is processed, so cleared pixels let the background through.
                g.drawRGB(pixels, 0, width, 0, 0, width, height, true);
            }
	}
	catch (Throwable e) {
            e.printStackTrace();
	}
    }

    public final void run() {
        while (true) {
	    try {
		try {
                    // Clear each queued blot: fully transparent inside, half-transparent at the rim.
                    while (spots != null && !spots.isEmpty()) {
                        Blot blot = (Blot) spots.elementAt(0);
                        int x = blot.x, y = blot.y, radius = blot.radius;
                        // For radius 11, r1 = 90 and r2 = 121, so a pixel at distance 10 (d = 100)
                        // lies in the rim.
                        int r1 = (int)(0.75 * radius * radius), r2 = radius * radius;
                        // Covers the square from radius left and up of the centre to one less than
                        // radius right and down.
                        for (int j = y - radius; j < y + radius; ++j) {
                            int ofs = j * width;
                            for (int i = x - radius; i < x + radius; ++i) {
                                // Parts of the disc outside the layer are skipped, so blots near
                                // an edge still clear what is on screen.
                                if (i < 0 || i >= width || j < 0 || j >= height)
                                    continue;
                                int d = (i - x) * (i - x) + (j - y) * (j - y);
                                if (d <= r1)
                                    pixels[ofs + i] = 0;
                                else if (d <= r2)
                                    pixels[ofs + i] &= 0x80ffffff;
                            }
                        }
                        // The blot is removed only after it has been cleared, and new blots are
                        // added at the tail meanwhile.
                        spots.removeElementAt(0);
                    }
		    System.gc();
		}
		catch (Throwable e) {
                    e.printStackTrace();
		}
                try {
                    if (particles != null && !particles.isEmpty()) {
                        for (int i = 0; i < particles.size(); i++) {
                            Particle particle = (Particle) particles.elementAt(i);
                            // The row written is the age after the step; a particle dies once its
                            // age reaches the height, so a live one stays above the last row.
                            particle.step();
                            int x = particle.x, y = particle.age;
                            if (particle.isDead()) {
                                particles.removeElementAt(i);
                                // Steps back so the element that shifts into slot i is not
                                // skipped.
                                i--;
                                continue;
                            }
                            pixels[y * width + x] = 0;
                        }
                    }
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
		// The loop pauses about 10 ms after each pass over blots and particles.
		Thread.sleep(10);
	    }
	    catch (Throwable e) {
                e.printStackTrace();
	    }
        }
    }
}
