/*
 * Wraps stopConnection on a client connection in a Runnable, so the stop can be scheduled for
 * later.
 */
package app.api;

final class ConnectionStopRunnable implements Runnable {
    private final ConnectionManager.ClientConnection callback;

    ConnectionStopRunnable(ConnectionManager.ClientConnection callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        callback.stopConnection();
    }
}
