/*
 * Receives a recorder's start, error and finish events.
 */
package unnamed;

public interface RecordCallback {
    public void onStarted();
    public void onError(String message);
    public void onFinished(RecordItem recordItem);
}
