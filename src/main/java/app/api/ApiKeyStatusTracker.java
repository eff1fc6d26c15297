package app.api;

import androidx.collection.ArrayMap;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Map;
import java.util.Set;

/**
 * Collects one result per key and completes the callback exactly once, when the pending count
 * reaches zero.
 */
public final class ApiKeyStatusTracker {
    private int pendingCount;
    private boolean hasFailure;

    private TaskCompletionSource<Map<ApiKey<?>, String>> callback;

    private ArrayMap<ApiKey<?>, ConnectionResult> resultMap;
    private ArrayMap<ApiKey<?>, String> statusMap;

    public ApiKeyStatusTracker(Set<ApiKey<?>> keys, TaskCompletionSource<Map<ApiKey<?>, String>> callback) {
        this.pendingCount = keys.size();
        this.callback = callback;
        this.resultMap = new ArrayMap<ApiKey<?>, ConnectionResult>();
        this.statusMap = new ArrayMap<ApiKey<?>, String>();
    }

    /**
     * Stores the result of one ApiKey and completes the callback once no results are pending.
     *
     * @param apiKey the ApiKey associated with the result.
     * @param result the result of the ApiKey.
     */
    public final void putResult(ApiKey<?> apiKey, ConnectionResult result, String status) {
        resultMap.put(apiKey, result);
        statusMap.put(apiKey, status);

        // A repeated key still counts down again while overwriting its earlier entries.
        pendingCount--;
        if (!result.isSuccess()) {
            hasFailure = true;
        }
        if (pendingCount == 0) {
            // One failed result is enough to deliver all results as a failure instead of the
            // status map.
            if (hasFailure) {
                callback.setException(new AvailabilityException(resultMap));
            } else {
                callback.setResult(statusMap);
            }
        }
    }

    /**
     * Gets the ApiKeys that were added with {@link #putResult(ApiKey, ConnectionResult, String)}.
     */
    public final Set<ApiKey<?>> getKeys() {
        return resultMap.keySet();
    }
}
