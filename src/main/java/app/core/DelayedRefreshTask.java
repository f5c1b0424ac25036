/*
 * Runnable that, when run, makes itself the target of an IndexedTask of kind 7 and submits that
 * task to the runner taken from its owner's provider; run itself does not read the stored timeout
 * and interval.
 */
package app.core;

public final class DelayedRefreshTask implements Runnable {
    public final RunnerHolder owner;
    public final long intervalMs;
    public final long timeoutMs;

    public DelayedRefreshTask(RunnerHolder owner, long timeoutMs, long intervalMs) {
        this.owner = owner;
        this.timeoutMs = timeoutMs;
        this.intervalMs = intervalMs;
    }

    @Override // java.lang.Runnable
    public final void run() {
        TaskRunner source = ((TaskRunnerProvider) this.owner.provider).getRunner();

        IndexedTask pollingLoop = new IndexedTask(7);
        pollingLoop.target = this;

        source.submit(pollingLoop);
    }
}
