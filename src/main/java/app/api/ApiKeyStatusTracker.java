package app.api;

import java.util.Map;
import java.util.Set;

/**
 * Collects one result per key and completes the callback exactly once, when the pending count
 * reaches zero.
 */
public final class ApiKeyStatusTracker {
    private int pendingCount;
    private boolean hasFailure;

    private o1.b_2<Map<ApiKey<?>, String>> callback;

    private n.a_2<ApiKey<?>, b1.a_2> resultMap;
    private n.a_2<ApiKey<?>, String> statusMap;


    /**
     * Stores the result of one ApiKey and completes the callback once no results are pending.
     *
     * @param apiKey the ApiKey associated with the result.
     * @param result the result of the ApiKey.
     */
    public final void putResult(ApiKey<?> apiKey, b1.a_2 result, String status) {
        resultMap.put(apiKey, result);
        statusMap.put(apiKey, status);

        // A repeated key still counts down again while overwriting its earlier entries.
        pendingCount--;
        if (!result.o()) {
            hasFailure = true;
        }
        if (pendingCount == 0) {
            // One failed result is enough to deliver all results as a failure instead of the
            // status map.
            if (hasFailure) {
                callback.a(new c1.c_2(resultMap));
            } else {
                callback.b(statusMap);
            }
        }
    }

    /**
     * Gets the ApiKeys that were added with {@link #putResult(ApiKey, b1.a_2, String)}.
     */
    public final Set<ApiKey<?>> getKeys() {
        return resultMap.keySet();
    }
}
