// Stand-in for the Play-services status a client's pending calls fail with when they are all cancelled (no
// served jar holds it under this name).
package app.api;

import com.google.android.gms.common.api.Status;

final class ClientStatus {
    static final Status EXPIRED = Status.RESULT_DEAD_CLIENT;
}
