/*
 * Mutable holder whose single public field refers to a listener holder.
 */
package app.api;

import api.ServiceApi;

public final class ListenerHolderRef {
    public ListenerHolder<ServiceApi.Client, ?> listenerHolder;
}
