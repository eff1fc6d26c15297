/*
 * Pairs an API key with a task source that yields a Boolean; both are read through getters.
 */
package app.api;

import com.google.android.gms.tasks.TaskCompletionSource;

final class ApiKeyTaskPair {
    private TaskCompletionSource<Boolean> taskSource;
    private ApiKey<?> apiKey;

    public final TaskCompletionSource<Boolean> getTaskSource() {
        return taskSource;
    }

    public final ApiKey<?> getApiKey() {
        return apiKey;
    }
}
