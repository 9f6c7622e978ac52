/*
 * Holds a mutable pair of an int speed and a long time, set by the constructor or the setters
 * without any checks.
 */
package com.drarilia.dda;

public class SpeedPair {

    private int speed;
    private long time;

    public SpeedPair(int s, long t) {
        speed = s;
        time = t;
    }

    public void setSpeed(int s) {
        speed = s;
    }

    public void setTime(long t) {
        time = t;
    }

    public int getSpeed() {
        return speed;
    }

    public long getTime() {
        return time;
    }

}
