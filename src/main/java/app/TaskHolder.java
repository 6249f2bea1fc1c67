/*
 * Pairs an action with a provider whose product is read as a CallbackAdapter.
 */
package app;

import app.provide.Provider;

public final class TaskHolder {

    public Provider provider;
    public Runnable action;

    public final CallbackAdapter getCallback() {
        return (CallbackAdapter) provider.get();
    }

}
