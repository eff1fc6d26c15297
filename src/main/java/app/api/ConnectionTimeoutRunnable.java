/*
 * When run, fails the auth session's connection by passing a SIGN_IN_REQUIRED result to its
 * callbacks' onConnectionFailed.
 */
package app.api;

import com.google.android.gms.common.ConnectionResult;

final class ConnectionTimeoutRunnable implements Runnable {
    private final AuthSession owner;

    ConnectionTimeoutRunnable(AuthSession owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.callbacks.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
    }
}
