/*
 * Empty abstract base, typed by a service client and a listener type.
 */
package app.api;

import api.ServiceApi;

public abstract class ListenerHolder<A extends ServiceApi.Client, L> {
}
