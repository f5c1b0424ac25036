package app.core;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.jvm.internal.Ref;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Queues an enqueued call's outcome as an {@link ErrorCheckKt} (paired with its host when one is
 * given). Once the waiter has finished (flag set under lock), a late response is closed instead.
 */
public final class ResponseCallback implements Callback {
    private final Object lock;
    private final Ref.BooleanRef finished;
    private final LinkedBlockingQueue queue;
    private final String host;

    public ResponseCallback(Object lock, Ref.BooleanRef finished, LinkedBlockingQueue queue) {
        this(lock, finished, queue, null);
    }

    public ResponseCallback(Object lock, Ref.BooleanRef finished, LinkedBlockingQueue queue, String host) {
        this.lock = lock;
        this.finished = finished;
        this.queue = queue;
        this.host = host;
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (!offer(new ErrorCheckKt(response))) {
            response.close();
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        offer(new ErrorCheckKt(ResultKt.createFailure(e)));
    }

    private boolean offer(ErrorCheckKt result) {
        synchronized (lock) {
            if (finished.element) {
                return false;
            }
            return queue.offer(host == null ? result : new Pair(host, result));
        }
    }
}
