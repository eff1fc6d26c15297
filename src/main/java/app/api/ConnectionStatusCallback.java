/*
 * On sign-out completion, posts a ConnectionPostRunnable to the outer manager's handler, so the
 * connection's client is told on that handler's thread.
 */
package app.api;

import com.google.android.gms.common.internal.BaseGmsClient;

final class ConnectionStatusCallback implements BaseGmsClient.SignOutCallbacks {
    final ConnectionManager.ClientConnection owner;

    ConnectionStatusCallback(ConnectionManager.ClientConnection owner) {
        this.owner = owner;
    }

    @Override
    public final void onSignOutComplete() {
        owner.outer.handler.post(new ConnectionPostRunnable(this));
    }
}
