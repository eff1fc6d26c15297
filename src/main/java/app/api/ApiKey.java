/*
 * Identifies a service API together with its options, so the pair can serve as a map or set key.
 * The hash is computed once, at construction, from both values.
 */
package app.api;

import com.google.android.gms.common.internal.Objects;

import api.ServiceApi;

public final class ApiKey<O extends ServiceApi.Options> {
    private int hash;
    private ServiceApi<O> api;
    private O option;
    private boolean resolved;

    public ApiKey(ServiceApi<O> api, O option) {
        this.api = api;
        this.option = option;
        this.hash = Objects.hashCode(api, option);
    }

    /**
     * Returns the name of the API.
     */
    public final String getApiName() {
        return api.getName();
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
        // When either key has resolved set, the two are equal only if they are the same object,
        // which the identity check above already covers.
        return !resolved
                && !apiKey.resolved
                && Objects.equal(api, apiKey.api)
                && Objects.equal(option, apiKey.option);
    }

    @Override
    public final int hashCode() {
        return hash;
    }
}
