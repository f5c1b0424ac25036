package app.core;

/** A falling meteor of MeteorShowerView: head position and velocity in px/s, tail length, width and hue in turns. */
public final class Meteor {
    public float x;
    public float y;
    public float vx;
    public float vy;
    public float length;
    public float width;
    public float hue;

    public Meteor(float x, float y, float vx, float vy, float length, float width, float hue) {
        this.x = x;
        this.y = y;
        this.vx = vx;
        this.vy = vy;
        this.length = length;
        this.width = width;
        this.hue = hue;
    }
}
