/*
 * Checks the two clearing paths of PendingResultRegistry over both kinds of pending work, results
 * and task calls, each registered flagged and unflagged. clearUnforced fails only the flagged
 * entries with status 17 and leaves the rest open. cancelAll then fails the remainder with status
 * 18.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PendingResultRegistryTest {
    /**
     * A minimal pending result on the main looper. createFailedResult returns the status it is
     * given, so the failure code can be read back.
     */
    static class Pending extends BasePendingResult<Status> {
        Pending() {
            super(Looper.getMainLooper());
        }

        @Override
        protected Status createFailedResult(Status status) {
            return status;
        }
    }

    static int failure(Pending result) {
        // A zero timeout returns at once instead of blocking the test thread.
        return result.await(0, TimeUnit.MILLISECONDS).getStatusCode();
    }

    static int failure(TaskCompletionSource<?> call) {
        return ((ApiException) call.getTask().getException()).getStatusCode();
    }

    @Test
    public void clearUnforcedFailsTheFlaggedAndCancelAllTheRest() {
        PendingResultRegistry registry = new PendingResultRegistry();
        Pending flaggedResult = new Pending();
        Pending result = new Pending();
        TaskCompletionSource<Boolean> flaggedCall = new TaskCompletionSource<>();
        TaskCompletionSource<Boolean> call = new TaskCompletionSource<>();
        registry.addPendingResult(flaggedResult, true);
        registry.addPendingResult(result, false);
        registry.addPendingApiCall(flaggedCall, true);
        registry.addPendingApiCall(call, false);

        registry.clearUnforced();
        assertEquals(17, failure(flaggedResult));
        assertEquals(17, failure(flaggedCall));
        assertFalse(result.isReady());
        assertFalse(call.getTask().isComplete());

        registry.cancelAll();
        assertEquals(18, failure(result));
        assertEquals(18, failure(call));
        // flaggedCall still reports 17 because cancelAll does not overwrite a task that has
        // already failed.
        assertEquals(17, failure(flaggedCall));
    }
}
