// Stand-in for the Play-services client manager that the app.api fragments run against (no served jar holds
// it in this shape): the handler they post to and, per client, a connection with its listener registrations.
// No service runs here, so starting, stopping and the sign-out follow-up have nothing to do.
package app.api;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

import api.ServiceApi;

public class ConnectionManager {
    static final Status DISCONNECTED = new Status(CommonStatusCodes.API_NOT_CONNECTED);

    final Handler handler;

    public ConnectionManager(Looper looper) {
        handler = new Handler(looper);
    }

    /**
     * The connection of one client.
     */
    public class ClientConnection<C extends ServiceApi.Client> {
        final ConnectionManager outer = ConnectionManager.this;
        final ConnectedClient client = new ConnectedClient();
        private final Map<ListenerKey<?>, ListenerHolderRef> listenerRegistrations =
                new HashMap<ListenerKey<?>, ListenerHolderRef>();

        public Map<ListenerKey<?>, ListenerHolderRef> getListenerRegistrations() {
            return listenerRegistrations;
        }

        void onRegistrationRemoved() {
        }

        void startConnection() {
        }

        void stopConnection() {
        }
    }

    /**
     * The client end of a connection; onSignOutComplete() runs on the handler's thread after a sign-out.
     */
    static final class ConnectedClient {
        void onSignOutComplete() {
        }
    }
}
