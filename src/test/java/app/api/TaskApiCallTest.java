/*
 * Tests three parts of the API layer. One client connection drives TaskApiCall.doExecute through
 * three outcomes: an unregistered listener key yields false, a RemoteException becomes an
 * ApiException with status 8 carrying its message, and a runtime exception passes through
 * unchanged. ApiKeyStatusTracker completes its task once every key has reported, and fails it when
 * a key failed. ApiKey equality rests on api and options.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.RemoteException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import api.ServiceApi;
import auth.signin.SignInConstants;
import auth.signin.SignInOptions;
import signinclient.SignInClientImpl;

@RunWith(RobolectricTestRunner.class)
public class TaskApiCallTest {
    @Test
    public void taskCallCompletesItsTaskSource() throws Exception {
        // ClientConnection is an inner class, so it is created through a ConnectionManager
        // instance, and the same client is reused for all three calls.
        ConnectionManager.ClientConnection<?> client =
                new ConnectionManager(Looper.getMainLooper()).new ClientConnection<ServiceApi.Client>();

        TaskCompletionSource<Boolean> unregistered = new TaskCompletionSource<>();
        new FeatureAvailabilityCall(new ListenerKey<Object>(), unregistered).doExecute(client);
        // getResult throws if the task failed or has not finished, so this also proves that the
        // call completed within doExecute.
        assertEquals(Boolean.FALSE, unregistered.getTask().getResult());

        TaskCompletionSource<Boolean> remote = new TaskCompletionSource<>();
        failingCall(remote, new RemoteException("service gone")).doExecute(client);
        ApiException failure = (ApiException) remote.getTask().getException();
        assertEquals(8, failure.getStatusCode());
        assertEquals("service gone", failure.getStatusMessage());

        TaskCompletionSource<Boolean> runtime = new TaskCompletionSource<>();
        IllegalStateException error = new IllegalStateException("bad state");
        failingCall(runtime, error).doExecute(client);
        // assertSame shows that the very exception object reaches the task, not a wrapper around
        // it.
        assertSame(error, runtime.getTask().getException());
    }

    @Test
    public void availabilityTrackerCompletesOnce() {
        ApiKey<SignInOptions> a = key("A");
        ApiKey<SignInOptions> b = key("B");

        TaskCompletionSource<Map<ApiKey<?>, String>> statuses = new TaskCompletionSource<>();
        // The tracker is given the full key set up front and completes its task only when results
        // for all of those keys are in.
        ApiKeyStatusTracker tracker = new ApiKeyStatusTracker(new HashSet<ApiKey<?>>(Arrays.asList(a, b)), statuses);
        tracker.putResult(a, ConnectionResult.RESULT_SUCCESS, "a ok");
        assertFalse(statuses.getTask().isComplete());
        tracker.putResult(b, ConnectionResult.RESULT_SUCCESS, "b ok");
        assertEquals("a ok", statuses.getTask().getResult().get(a));
        assertEquals("b ok", statuses.getTask().getResult().get(b));
        // a late result must not complete the task a second time (that would throw)
        tracker.putResult(b, new ConnectionResult(ConnectionResult.TIMEOUT), "late");

        TaskCompletionSource<Map<ApiKey<?>, String>> failed = new TaskCompletionSource<>();
        ApiKeyStatusTracker failing = new ApiKeyStatusTracker(new HashSet<ApiKey<?>>(Arrays.asList(a, b)), failed);
        // Here A fails and B succeeds afterwards. The task's exception is read once both keys have
        // reported, and its message starts with the failed api's name and its ConnectionResult.
        failing.putResult(a, new ConnectionResult(ConnectionResult.SERVICE_MISSING), "missing");
        failing.putResult(b, ConnectionResult.RESULT_SUCCESS, "b ok");
        // the failure names the failed api only
        String message = failed.getTask().getException().getMessage();
        assertTrue(message, message.startsWith("A: ConnectionResult{statusCode=SERVICE_MISSING"));
        assertFalse(message, message.contains("B:"));
    }

    @Test
    public void unresolvedKeysOfOneApiAndOptionAreEqual() {
        // Two keys built separately from the same api constant and the same options must be equal
        // and must hash alike, so they can share one map entry.
        ApiKey<SignInOptions> first = new ApiKey<>(SignInConstants.API, SignInOptions.DEFAULT);
        ApiKey<SignInOptions> second = new ApiKey<>(SignInConstants.API, SignInOptions.DEFAULT);
        assertEquals(first, second);
        assertEquals(first.hashCode(), second.hashCode());
        assertNotEquals(first, key("other"));
    }

    /**
     * Each call builds a new ServiceApi named apiName, so a key from this helper differs in its
     * api from one built on SignInConstants.API.
     */
    private static ApiKey<SignInOptions> key(String apiName) {
        return new ApiKey<>(new ServiceApi<SignInOptions>(apiName, SignInConstants.clientBuilder,
                new ServiceApi.ClientKey<SignInClientImpl>()), SignInOptions.DEFAULT);
    }

    /**
     * Builds a call whose execute throws the given exception. The feature checks return null and
     * false and onCompleted does nothing, which leaves doExecute's own handling as the only thing
     * under test.
     */
    private static TaskApiCall<Boolean> failingCall(TaskCompletionSource<Boolean> source, Exception error) {
        return new TaskApiCall<Boolean>(4, source) {
            @Override
            protected void execute(ConnectionManager.ClientConnection<?> client) throws RemoteException {
                if (error instanceof RemoteException) {
                    throw (RemoteException) error;
                }
                // Any exception passed in that is not a RemoteException must be a
                // RuntimeException, or this cast throws ClassCastException.
                throw (RuntimeException) error;
            }

            @Override
            public Feature[] getRequiredFeatures(ConnectionManager.ClientConnection<?> client) {
                return null;
            }

            @Override
            public boolean hasFeature(ConnectionManager.ClientConnection<?> client) {
                return false;
            }

            @Override
            public void onCompleted(PendingResultRegistry pendingResultRegistry, boolean returnValueForTesting) {
            }
        };
    }
}
