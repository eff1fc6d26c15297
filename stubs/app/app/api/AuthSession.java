// Stand-in for the Play-services sign-in session (no served jar holds it in this shape): the callbacks it
// reports to, and the entry its sign-in responses come in by. No sign-in service runs here, so a response
// carries nothing to hand on.
package app.api;

public class AuthSession {
    final AuthCallbacks callbacks;

    public AuthSession(AuthCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    void handleResponse(SignInResponse response) {
    }
}
