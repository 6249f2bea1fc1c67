package app;

import app.io.Source;

import back.BackHandler;

/**
 * Stands in for the initializer of androidx.activity's OnBackPressedDispatcher internals, run once
 * by the holder's lazy (AppHelpers.createState). Kind 0, the only one built, gives the holder's
 * CallbackAdapter, whose dispatcher runs the holder's action when no callback takes a back press.
 */
public final class PackageOrder implements Source {
    public final int kind;
    public TaskHolder holder;

    public PackageOrder(int kind) {
        this.kind = kind;
    }

    @Override
    public Object produce() {
        BackHandler dispatcher = new BackHandler();
        dispatcher.fallback = holder.action;
        CallbackAdapter adapter = new CallbackAdapter();
        adapter.dispatcher = dispatcher;
        return adapter;
    }
}
