package app.api;

/**
 * Holds no state of its own; only the type bounds are fixed.
 */
public abstract class ListenerHolder<A extends c1.a_2.b_2, L> {
}
