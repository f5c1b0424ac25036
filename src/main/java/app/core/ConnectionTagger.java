package app.core;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/** Network interceptor: runs only over an open connection, so it marks the request's attempt as connected. */
public final class ConnectionTagger implements Interceptor {
    public static final ConnectionTagger INSTANCE = new ConnectionTagger();

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        AttemptState state = chain.request().tag(AttemptState.class);
        if (state != null) {
            state.connected = true;
        }
        return chain.proceed(chain.request());
    }
}
