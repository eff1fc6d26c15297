// Stand-in for the client type and its lookup key (i.b_2 and i.b_2.a_2 in the project's files; the served ones
// are obfuscated). app.callback.ClientCallbacks adds, removes and looks up such clients.
package i;

public interface b_2 {
    /**
     * Key a client is looked up by.
     */
    interface a_2 {
    }
}
