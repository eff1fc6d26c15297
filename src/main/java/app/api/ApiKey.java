package app.api;

/**
 * Key whose equality depends on its api and option, and only while unresolved.
 */
public final class ApiKey<O extends c1.a_2.d_2> {
    private int hash;
    private c1.a_2<O> api;
    private O option;
    private boolean resolved;

    /**
     * Returns the name of the API.
     */
    public final String getApiName() {
        return api.a();
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ApiKey)) {
            return false;
        }
        ApiKey<?> apiKey = (ApiKey<?>) o;
        // A resolved key equals only itself, even when its api and option match another key.
        return !resolved
                && !apiKey.resolved
                && e1.o_2.a(api, apiKey.api)
                && e1.o_2.a(option, apiKey.option);
    }

    @Override
    public final int hashCode() {
        // The stored hash is returned whether or not the key is resolved.
        return hash;
    }
}
