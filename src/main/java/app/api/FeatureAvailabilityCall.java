package app.api;

/**
 * Call with method key 4 that completes a Boolean task for a listener key.
 */
public final class FeatureAvailabilityCall extends TaskApiCall<Boolean> {
    private final ListenerKey<?> key;

    public FeatureAvailabilityCall(ListenerKey<?> key, o1.b_2<Boolean> taskSource) {
        super(4, taskSource);
        this.key = key;
    }

    @Override
    public final b1.c_2[] getRequiredFeatures(ConnectionManager.ClientConnection<?> client) {
        ListenerHolderRef registrationHolder = (ListenerHolderRef) client.getListenerRegistrations().get(key);
        if (registrationHolder != null) {
            throw null;
        }
        return null;
    }

    @Override
    public final boolean hasFeature(ConnectionManager.ClientConnection<?> client) {
        ListenerHolderRef registrationHolder = (ListenerHolderRef) client.getListenerRegistrations().get(key);
        if (registrationHolder != null) {
            throw null;
        }
        return false;
    }

    @Override
    public final void execute(ConnectionManager.ClientConnection<?> client) {
        // The registration is removed before the check, so a missing key completes the task with
        // false.
        ListenerHolderRef registrationHolder = (ListenerHolderRef) client.getListenerRegistrations().remove(key);
        if (registrationHolder == null) {
            taskSource.d(false);
            return;
        }
        client.onRegistrationRemoved();
        throw null;
    }

    @Override
    public final void onCompleted(PendingResultRegistry pendingResultRegistry, boolean i) {
    }
}
