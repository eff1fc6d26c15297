// Stand-in for the client type and its lookup key (the served ones are not public in this shape).
// app.callback.ClientCallbacks adds, removes and looks up such clients.
package app.callback;

public interface Client {
    /**
     * Key a client is looked up by.
     */
    interface Key {
    }
}
