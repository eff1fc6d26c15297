package auth.signin;

import api.ServiceApi;
import signinclient.SignInCallbacks;

/**
 * Interface for the Client API. Declares the public methods used within the application.
 */
public interface SignInClient extends ServiceApi.Client {
    void disconnect();

    /**
     * Typed to SignInCallbacks, so only that callback type can be attached.
     */
    void attachCallback(SignInCallbacks callbacks);
}
