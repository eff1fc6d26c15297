package app.api;

final class ConnectionStatusCallback implements e1.b_2.e_2 {
    final ConnectionManager.ClientConnection owner;

    ConnectionStatusCallback(ConnectionManager.ClientConnection owner) {
        this.owner = owner;
    }

    @Override
    public final void a() {
        // Posts to the outer handler rather than calling the client directly.
        owner.outer.handler.post(new ConnectionPostRunnable(this));
    }
}
