package app.api;

/**
 * Runs client.onSignOutComplete() on the thread that owns the outer handler.
 */
final class ConnectionPostRunnable implements Runnable {
    private final ConnectionStatusCallback owner;

    ConnectionPostRunnable(ConnectionStatusCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.owner.client.onSignOutComplete();
    }
}
