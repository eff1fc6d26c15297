/*
 * Receives the outcome of authorization: either a failed connection result, or a resolved account
 * together with the scopes to request.
 */
package app.api;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Scope;

import java.util.Set;

public interface AuthCallbacks {
    void onConnectionFailed(ConnectionResult connectionResult);

    void onAuthorized(ResolveAccountResponse resolveAccountResponse, Set<Scope> scopesToRequest);

}
