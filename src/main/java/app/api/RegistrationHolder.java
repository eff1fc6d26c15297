/*
 * Plain mutable record of a count, an API instance and a call.
 */
package app.api;

import com.google.android.gms.common.api.GoogleApi;

public final class RegistrationHolder {
    public int count;
    public GoogleApi<?> listener;
    public BaseCallResult callback;
}
