// Stand-in for the Play-services availability failure (the served AvailabilityException reads its map with its
// own key type, not the project's ApiKey). It holds each api's ConnectionResult, and its message names each
// failed api with its result.
package app.api;

import androidx.collection.ArrayMap;

import com.google.android.gms.common.ConnectionResult;

public class AvailabilityException extends Exception {
    private final ArrayMap<ApiKey<?>, ConnectionResult> results;

    public AvailabilityException(ArrayMap<ApiKey<?>, ConnectionResult> results) {
        this.results = results;
    }

    @Override
    public String getMessage() {
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < results.size(); i++) {
            if (!results.valueAt(i).isSuccess()) {
                if (message.length() > 0) {
                    message.append("; ");
                }
                message.append(results.keyAt(i).getApiName()).append(": ").append(results.valueAt(i));
            }
        }
        return message.toString();
    }
}
