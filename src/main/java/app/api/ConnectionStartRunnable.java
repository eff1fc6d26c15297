/*
 * Wraps startConnection on a client connection in a Runnable, so the start can be scheduled
 * instead of called directly.
 */
package app.api;

final class ConnectionStartRunnable implements Runnable {
    private final ConnectionManager.ClientConnection callback;

    ConnectionStartRunnable(ConnectionManager.ClientConnection callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        callback.startConnection();
    }
}
