/*
 * Client builder behind SignInConstants' internal API; it refuses to build any client.
 */
package auth.signin;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

import api.ServiceApi;

/**
 * Builds a client for use within the application, however this functionality is not supported.
 */
final class UnsupportedClientBuilder extends ServiceApi.ClientBuilder {
    @Override
    public final ServiceApi.Client buildClient(Context context, Looper looper, ClientSettings clientSettings,
                                    Object obj, ConnectionCallbacks connectionCallbacks,
                                    OnConnectionFailedListener failedListener) {
        // Every buildClient call throws NoSuchMethodError, so any attempt to build a client for
        // that internal API fails.
        throw new NoSuchMethodError();
    }
}
