package app.api;

/**
 * Mutable holder for a single listener holder reference.
 */
public final class ListenerHolderRef {
    public ListenerHolder<c1.a_2.b_2, ?> listenerHolder;
}
