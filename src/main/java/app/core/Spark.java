package app.core;

/** A spark of a meteor's burst in MeteorShowerView; life starts at 1 and the spark is dropped at 0. */
public final class Spark {
    public float x;
    public float y;
    public float vx;
    public float vy;
    public float radius;
    public float hue;
    public float life = 1f;

    public Spark(float x, float y, float vx, float vy, float radius, float hue) {
        this.x = x;
        this.y = y;
        this.vx = vx;
        this.vy = vy;
        this.radius = radius;
        this.hue = hue;
    }
}
