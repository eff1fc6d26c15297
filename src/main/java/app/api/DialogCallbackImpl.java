/*
 * Abstract lifecycle dialog callback that only hands its fragment to the superclass.
 */
package app.api;

import com.google.android.gms.common.api.internal.LifecycleFragment;

public abstract class DialogCallbackImpl extends LifecycleDialogCallback {
    protected DialogCallbackImpl(LifecycleFragment fragment) {
        super(fragment);
    }
}
