package app.api;

import android.os.DeadObjectException;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.util.PlatformVersion;

/**
 * Base class for calls run against a client connection.
 */
public abstract class BaseCallResult {
    /**
     * Set from the constructor argument; subclasses pass their method key.
     */
    private final int statusCode;

    public BaseCallResult(int statusCode) {
        this.statusCode = statusCode;
    }

    // Builds a failure status from an error of the remote call
    static Status createStatusFromException(RemoteException exception) {
        StringBuilder sb;
        // The prefix is added only when PlatformVersion.isAtLeastIceCreamSandwichMR1() holds and
        // the transaction was too large. Every remote error becomes status code 8 with the
        // exception message.
        if (PlatformVersion.isAtLeastIceCreamSandwichMR1() &&
                exception instanceof TransactionTooLargeException) {
            sb = new StringBuilder("TransactionTooLargeException: ");
        } else {
            sb = new StringBuilder();
        }
        sb.append(exception.getLocalizedMessage());
        return new Status(CommonStatusCodes.INTERNAL_ERROR, sb.toString());
    }


    /**
     * Reports a failure status.
     */
    abstract public void onFailure(Status status);

    /**
     * Runs the call on the given client connection.
     * @param client The client connection to run the call on.
     * @throws DeadObjectException
     */
    abstract public void doExecute(ConnectionManager.ClientConnection<?> client) throws DeadObjectException;

    /**
     * Called with the registry once the call has finished.
     */
    abstract public void onCompleted(PendingResultRegistry pendingResultRegistry, boolean returnValueForTesting);

    abstract public void onError(RuntimeException runtimeException);
}
