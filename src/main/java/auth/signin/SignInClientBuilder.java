/*
 * Builds the sign-in client behind SignInConstants.API by creating a SignInClientImpl from the
 * given context, looper, settings, options and callbacks.
 */
package auth.signin;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

import api.ServiceApi;
import signinclient.SignInClientImpl;

/**
 * Builds a sign in client. This builder is used when the client is initialised.
 */
final class SignInClientBuilder extends ServiceApi.ClientBuilder {
    @Override
    public final ServiceApi.Client buildClient(Context context, Looper looper,
                                   ClientSettings clientSettings, Object obj,
                                   ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener failedListener) {
        // A null obj falls back to SignInOptions.DEFAULT; any non-null obj must be a
        // SignInOptions, otherwise the cast throws ClassCastException.
        SignInOptions options = SignInOptions.DEFAULT;
        if(obj != null) {
            options = ((SignInOptions) obj);
        }
        return new SignInClientImpl(context, looper, true, clientSettings, options, connectionCallbacks, failedListener);
    }
}
