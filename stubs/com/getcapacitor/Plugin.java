package com.getcapacitor;

import android.content.Context;

/**
 * Stand-in for Capacitor's bridge: the base class of a native plug-in. BridgeActivity creates
 * each registered plug-in, hands it the activity as its context, calls load, and calls
 * handleOnDestroy when the activity is torn down.
 */
public class Plugin {
    private Context context;

    void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void load() {}

    protected void handleOnDestroy() {}
}
