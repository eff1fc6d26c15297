// Stand-in for the Play-services connection state tracker (no served jar holds it in this shape): only the
// listener it reports state changes to.
package app.api;

public final class StateTracker {
    public interface Listener {
        void onStateChanged(boolean alreadyConnected);
    }
}
