package app.api;

/**
 * Adds no members of its own to LifecycleDialogCallback.
 */
public class DialogCallbackImpl extends LifecycleDialogCallback {
}
