package auth.signin;

import android.content.Context;
import android.os.Looper;

import api.ConnectionFailedListener;
import api.DiscoveredDevice;
import api.ServiceApi;
import client.ClientSettings;

/**
 * Builds a client for use within the application, however this functionality is not supported.
 */
final class UnsupportedClientBuilder extends ServiceApi.ClientBuilder {
    @Override
    public final ServiceApi.Client buildClient(Context context, Looper looper, ClientSettings clientSettings,
                                    Object obj, DiscoveredDevice discoveredDevice,
                                    ConnectionFailedListener failedListener) {
        // NoSuchMethodError is an Error, so catch (Exception) blocks do not intercept it.
        throw new NoSuchMethodError();
    }
}
