/*
 * Receives connection state changes, error messages and progress percentages.
 */
package app.cyterel;

public interface StatusListener {
    void onStatus(boolean isConnected);
    void onError(String message);
    void onProgress(int percent);
}
