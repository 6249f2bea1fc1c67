package app.base;

/** Stands in for the androidx base of CallbackAdapter: told when its callbacks become active or not. */
public abstract class BaseCallback {
    public abstract void onStateChanged(boolean active);
}
