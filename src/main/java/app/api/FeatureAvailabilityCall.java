/*
 * A task call with method key 4 that removes the listener registration stored under its key and
 * reports the outcome through a Boolean task source. When the client holds no registration for the
 * key, execute completes the task with false, getRequiredFeatures returns null and hasFeature
 * returns false.
 */
package app.api;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class FeatureAvailabilityCall extends TaskApiCall<Boolean> {
    private final ListenerKey<?> key;

    public FeatureAvailabilityCall(ListenerKey<?> key, TaskCompletionSource<Boolean> taskSource) {
        super(4, taskSource);
        this.key = key;
    }

    @Override
    public final Feature[] getRequiredFeatures(ConnectionManager.ClientConnection<?> client) {
        ListenerHolderRef registrationHolder = client.getListenerRegistrations().get(key);
        if (registrationHolder != null) {
            throw null;
        }
        return null;
    }

    @Override
    public final boolean hasFeature(ConnectionManager.ClientConnection<?> client) {
        ListenerHolderRef registrationHolder = client.getListenerRegistrations().get(key);
        if (registrationHolder != null) {
            throw null;
        }
        return false;
    }

    @Override
    public final void execute(ConnectionManager.ClientConnection<?> client) {
        // The entry is removed before anything else, so a second call for the same key finds
        // nothing and completes with false.
        ListenerHolderRef registrationHolder = client.getListenerRegistrations().remove(key);
        if (registrationHolder == null) {
            // trySetResult leaves a task that is already complete unchanged instead of throwing.
            taskSource.trySetResult(false);
            return;
        }
        client.onRegistrationRemoved();
        throw null;
    }

    @Override
    public final void onCompleted(PendingResultRegistry pendingResultRegistry, boolean returnValueForTesting) {
    }
}
