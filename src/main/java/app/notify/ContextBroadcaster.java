package app.notify;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import kotlin.jvm.internal.Intrinsics;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Late listeners get the current Context when they register, and registered ones get it on every
 * attach. The set ignores duplicate listeners, and detach notifies nobody.
 */
public final class ContextBroadcaster {
    private volatile Context context;
    private final Set<OnContextAvailableListener> listeners = new CopyOnWriteArraySet();

    public final void addListener(OnContextAvailableListener contextListener) {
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
        for (OnContextAvailableListener listener : this.listeners) {
            listener.onContextAvailable(context);
        }
    }
}
