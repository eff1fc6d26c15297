/*
 * Forwards each state change to the connection manager's handler as message 1, carrying the
 * already-connected flag, so that handler's thread processes it.
 */
package app.api;

final class ConnectionCallbackHandler implements StateTracker.Listener {
    private final ConnectionManager owner;

    ConnectionCallbackHandler(ConnectionManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onStateChanged(boolean alreadyConnected) {
        owner.handler.sendMessage(owner.handler.obtainMessage(1, alreadyConnected));
    }
}
