/*
 * Tracks pending results and task sources, each with a Boolean flag, so they can be failed in
 * bulk. Both maps hold their keys weakly, so an entry disappears once nothing else references it.
 * clearUnforced fails the flagged entries with DISCONNECTED, and cancelAll fails every entry with
 * EXPIRED. Failed entries are not removed from the maps.
 */
package app.api;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class PendingResultRegistry {
    /**
     * synchronizedMap guards single operations on the WeakHashMap; copying or iterating still
     * needs the explicit lock taken in cancelPending.
     */
    private final Map<BasePendingResult<?>, Boolean> pendingResults =
            Collections.synchronizedMap(new WeakHashMap<BasePendingResult<?>, Boolean>());
    private final Map<TaskCompletionSource<?>, Boolean> pendingApiCalls =
            Collections.synchronizedMap(new WeakHashMap<TaskCompletionSource<?>, Boolean>());

    // Fails the pending entries; unless all is set, only those flagged true
    private void cancelPending(boolean all, Status status) {
        Map<BasePendingResult<?>, Boolean> pendingResultsCopy;
        // The copy is made under the map's own lock and then iterated, so callbacks fired below
        // can change the live map without breaking the loop. The HashMap copy also holds its keys
        // strongly, so none is collected during the loop.
        synchronized (pendingResults) {
            pendingResultsCopy = new HashMap<BasePendingResult<?>, Boolean>(pendingResults);
        }

        Map<TaskCompletionSource<?>, Boolean> pendingApiCallsCopy;
        synchronized (pendingApiCalls) {
            pendingApiCallsCopy = new HashMap<TaskCompletionSource<?>, Boolean>(pendingApiCalls);
        }

        for (Map.Entry<BasePendingResult<?>, Boolean> pendingResultPair : pendingResultsCopy.entrySet()) {
            if (all || pendingResultPair.getValue()) {
                // forceFailureUnlessReady leaves alone any result that already has a value.
                pendingResultPair.getKey().forceFailureUnlessReady(status);
            }
        }
        for (Map.Entry<TaskCompletionSource<?>, Boolean> pendingApiCallPair : pendingApiCallsCopy.entrySet()) {
            if (all || pendingApiCallPair.getValue()) {
                // trySetException does nothing to tasks that are already complete, so calling
                // cancel more than once does no harm.
                pendingApiCallPair.getKey().trySetException(new ApiException(status));
            }
        }
    }

    // Registers a result; flagged true, clearUnforced fails it too
    public final void addPendingResult(BasePendingResult<?> result, boolean flag) {
        pendingResults.put(result, flag);
    }

    // Registers a task source; flagged true, clearUnforced fails it too
    public final void addPendingApiCall(TaskCompletionSource<?> taskSource, boolean flag) {
        pendingApiCalls.put(taskSource, flag);
    }

    final boolean hasPending() {
        // True while either map still holds an entry, including entries that were failed but not
        // yet collected.
        return !pendingResults.isEmpty() || !pendingApiCalls.isEmpty();
    }

    // Fails only the entries flagged true
    public final void clearUnforced() {
        cancelPending(false, ConnectionManager.DISCONNECTED);
    }

    // Fails every pending entry
    public final void cancelAll() {
        cancelPending(true, ClientStatus.EXPIRED);
    }
}
