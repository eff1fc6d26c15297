/*
 * Contract to add and remove clients, and to look one up by its key.
 */
package app.callback;

public interface ClientCallbacks {

    void addClient(Client client);

    void removeClient(Client client);

    Client getClient(Client.Key key);
}
