package app.core;

public interface StateListener2 {
    void onStateChanged(int i);
    void onDismiss();
}
