/*
 * A point that moves down one row per step and dies when its age reaches its lifetime, or on each
 * step by a 1-in-30 chance.
 */
package com.jallaria.mobile.jfog;

import java.util.Random;

public final class Particle {
    public int            x;
    public int            age;
    private boolean       dead = false;
    private      int      lifetime;
    private static Random random = new Random(System.currentTimeMillis());

    public Particle(int x, int age, int lifetime) {
        this.x        = x;
        this.age      = age;
        this.lifetime = lifetime;
    }

    public final void step() {
        age += 1;
        // The lifetime limit is checked first; the random draw then ends most particles within a
        // few dozen steps.
        if ((age >= lifetime) || (random.nextInt(30) == 0)) {
            dead = true;
        }
    }

    public final boolean isDead() {
        return dead;
    }
}
