package app.callback;

/**
 * Adds, removes and looks up clients; lookup is by the nested key type.
 */
public interface ClientCallbacks {

    void addClient(i.b_2 client);

    void removeClient(i.b_2 client);

    i.b_2 getClient(i.b_2.a_2 key);
}
