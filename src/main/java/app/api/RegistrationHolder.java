package app.api;

/**
 * Mutable holder with public fields and no synchronization.
 */
public final class RegistrationHolder {
    public int count;
    public c1.e_2<?> listener;
    public BaseCallResult callback;
}
