package app.notify;

import app.util.Intrinsics;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Late listeners get the current Context when they register, and registered ones get it on every
 * attach. The set ignores duplicate listeners, and detach notifies nobody.
 */
public final class ContextBroadcaster {
    private volatile Context context;
    private final Set<ContextListener> listeners = new CopyOnWriteArraySet();

    public final void addListener(ContextListener contextListener) {
        Intrinsics.checkNotNullParameter(contextListener, "listener");
        Context context = this.context;
        if (context != null) {
            contextListener.onContextAvailable(context);
        }
        this.listeners.add(contextListener);
    }

    public final void detachContext() {
        this.context = null;
    }

    public final void attachContext(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // This is set before the loop, so a listener added during the loop still receives the
        // Context through addListener.
        this.context = context;
        for (ContextListener listener : this.listeners) {
            listener.onContextAvailable(context);
        }
    }
}
