/*
 * A timed task that runs a wrapped runnable when it is due; its string form appends the runnable
 * to the timed task's own text.
 */
package app.core;

public final class NamedTask extends TimedTask {
    public final QueuedRunnable task;

    public NamedTask(long time, QueuedRunnable task) {
        super(time);
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.run();
    }

    @Override
    public final String toString() {
        return super.toString() + this.task;
    }
}
