/*
 * Base for lifecycle callbacks that also listen for dialog cancellation; concrete subclasses must
 * supply onCancel, and the fragment goes to LifecycleCallback.
 */
package app.api;

import android.content.DialogInterface;

import com.google.android.gms.common.api.internal.LifecycleCallback;
import com.google.android.gms.common.api.internal.LifecycleFragment;

public abstract class LifecycleDialogCallback extends LifecycleCallback implements DialogInterface.OnCancelListener {
    protected LifecycleDialogCallback(LifecycleFragment fragment) {
        super(fragment);
    }
}
