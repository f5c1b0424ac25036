/*
 * Gives each thread its own lazily created EventLoop. The first getEventLoop call on a thread
 * builds a ThreadEventLoop for it and stores it in LOCAL, and later calls on that thread return
 * the same loop.
 */
package app.core;

/**
 * A holder for a per thread {@link EventLoop}.
 */
public abstract class ThreadEventLoopHolder {

    public static final ThreadLocal<EventLoop> LOCAL = new ThreadLocal<>();

    public static EventLoop getEventLoop() {
        EventLoop eventLoop = LOCAL.get();
        if (eventLoop == null) {
            Thread thread = Thread.currentThread();
            eventLoop = new ThreadEventLoop(thread);
            LOCAL.set(eventLoop);
        }
        return eventLoop;
    }
}
