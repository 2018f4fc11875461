/*
 * Contract for a disposable controller that reports current and max values to a Listener;
 * handleEvent by default ignores events.
 */
package net.melroro;

import core.ConnectionEvent;
import core.Disposable;

public interface ConnectionController extends Disposable {
    interface Listener {
        void onChanged(int current, int max);
    }

    default void handleEvent(ConnectionEvent event) {}

    int getState();

    String lookup(String uid);

    void setMode(int mode);

    void setListener(Listener listener);

    void shutdown();
}
