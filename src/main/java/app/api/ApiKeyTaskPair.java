package app.api;

/**
 * Read-only pairing of a key with a Boolean task source.
 */
final class ApiKeyTaskPair {
    private o1.b_2<Boolean> taskSource;
    private ApiKey<?> apiKey;

    public final o1.b_2<Boolean> getTaskSource() {
        return taskSource;
    }

    public final ApiKey<?> getApiKey() {
        return apiKey;
    }
}
