/*
 * A blot to clear from the fog: a centre point and a radius.
 */
package com.jallaria.mobile.jfog;

public final class Blot {
    public int x;
    public int y;
    public int radius;

    public Blot(int x, int y, int radius) {
        this.x      = x;
        this.y      = y;
        this.radius = radius;
    }
}
