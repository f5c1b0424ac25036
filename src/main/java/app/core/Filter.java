package app.core;

import app.core.mw1;

public interface Filter {
    void apply(mw1 target, boolean flag);

    boolean canHandle(mw1 target);
}
