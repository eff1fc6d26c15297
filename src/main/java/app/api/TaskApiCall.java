package app.api;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * A call that reports its outcome to a task source.
 *
 * @param <T> the result type of the task source.
 */
abstract class TaskApiCall<T> extends FeatureApiCall {
    // The source that must be notified when the run is finished
    protected final TaskCompletionSource<T> taskSource;

    /**
     * @param methodKey The integer key passed to the base class.
     * @param taskSource The task source that must be notified when the run finishes.
     */
    public TaskApiCall(int methodKey, TaskCompletionSource<T> taskSource) {
        super(methodKey);
        this.taskSource = taskSource;
    }

    @Override
    public void onFailure(Status status) {
        taskSource.trySetException(new ApiException(status));
    }

    /**
     * DeadObjectException must be caught before RemoteException, its parent. It is reported and
     * then rethrown, so the caller also sees the dead connection.
     */
    @Override
    public final void doExecute(ConnectionManager.ClientConnection<?> client) throws DeadObjectException {
        try {
            execute(client);
        } catch (DeadObjectException e) {
            onFailure(createStatusFromException(e));
            throw e;
        } catch (RemoteException e) {
            onFailure(createStatusFromException(e));
        } catch (RuntimeException e) {
            onError(e);
        }
    }

    /**
     * Marks the run as failed.
     */
    @Override
    public void onError(RuntimeException e) {
        taskSource.trySetException(e);
    }

    /**
     * Does the actual call; errors are handled by {@link #doExecute}.
     */
    abstract protected void execute(ConnectionManager.ClientConnection<?> client) throws RemoteException;
}
