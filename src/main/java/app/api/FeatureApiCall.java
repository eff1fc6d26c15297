package app.api;

import com.google.android.gms.common.Feature;

/**
 * A call that can report the features it requires from a client connection.
 */
public abstract class FeatureApiCall extends BaseCallResult {
    /**
     * The method key is stored by the base class as its status code.
     */
    public FeatureApiCall(int methodKey) {
        super(methodKey);
    }

    /**
     * Returns the features the call requires from the given client connection, or null.
     */
    public abstract Feature[] getRequiredFeatures(ConnectionManager.ClientConnection<?> client);

    /**
     * Returns whether the given client connection offers the features the call requires.
     *
     * @param client The client connection.
     */
    public abstract boolean hasFeature(ConnectionManager.ClientConnection<?> client);
}
