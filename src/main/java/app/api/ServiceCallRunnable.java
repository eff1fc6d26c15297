/*
 * When run, passes the stored sign-in response to the auth session's handleResponse, so the
 * handling can be scheduled as a Runnable.
 */
package app.api;

final class ServiceCallRunnable implements Runnable {
    private final AuthSession owner;
    private final SignInResponse request;

    ServiceCallRunnable(AuthSession owner, SignInResponse request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public final void run() {
        owner.handleResponse(request);
    }
}
