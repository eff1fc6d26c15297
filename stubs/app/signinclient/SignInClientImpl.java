// Stand-in for the Play-services sign-in client (the served one takes a Bundle, not the project's
// SignInOptions). No sign-in service runs here: the client keeps the options it was built with.
package signinclient;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

import api.ServiceApi;
import auth.signin.SignInOptions;

public class SignInClientImpl implements ServiceApi.Client {
    private final SignInOptions options;

    public SignInClientImpl(Context context, Looper looper, boolean requiresSignIn, ClientSettings clientSettings,
                            SignInOptions options, ConnectionCallbacks connectionCallbacks,
                            OnConnectionFailedListener failedListener) {
        this.options = options;
    }

    public SignInOptions getSignInOptions() {
        return options;
    }
}
