// Stand-in for the Play-services Api (the served one hides its name getter under an obfuscated member and
// takes other builder types): the options and client types of an API, the builder and key of its client,
// and the API itself, made from a name, builder and key; of these it keeps the name, the one thing read.
package api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

public final class ServiceApi<O> {
    /**
     * Options an API's clients are built with.
     */
    public interface Options {
    }

    /**
     * A client an API's builder returns.
     */
    public interface Client {
    }

    /**
     * Identifies the client of one API; keys compare by identity.
     */
    public static final class ClientKey<C extends Client> {
    }

    /**
     * Builds the client of an API from its options.
     */
    public abstract static class ClientBuilder<C extends Client, O> {
        public abstract C buildClient(Context context, Looper looper, ClientSettings clientSettings, O options,
                                      ConnectionCallbacks connectionCallbacks,
                                      OnConnectionFailedListener failedListener);
    }

    private final String name;

    public <C extends Client> ServiceApi(String name, ClientBuilder<C, O> clientBuilder, ClientKey<C> clientKey) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
