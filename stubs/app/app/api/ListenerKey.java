// Stand-in for the Play-services listener key (no served jar holds it in this shape): identifies one listener
// registration of a client connection; keys compare by identity.
package app.api;

public final class ListenerKey<L> {
}
