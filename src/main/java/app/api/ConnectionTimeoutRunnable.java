package app.api;

final class ConnectionTimeoutRunnable implements Runnable {
    private final AuthSession owner;

    ConnectionTimeoutRunnable(AuthSession owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Reports a failed connection with result code 4 to the session callbacks.
        owner.callbacks.onConnectionFailed(new b1.a_2(4));
    }
}
