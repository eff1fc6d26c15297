package app.api;

/**
 * Hands the request to handleResponse on whichever thread runs this.
 */
final class ServiceCallRunnable implements Runnable {
    private final AuthSession owner;
    private final n1.k_2 request;

    ServiceCallRunnable(AuthSession owner, n1.k_2 request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public final void run() {
        owner.handleResponse(request);
    }
}
