package unnamed;

import java.io.File;
import java.util.ArrayList;

/**
 * The app implements this and hands it to Log. CallRecorderService calls it on the main thread.
 * A direction is 1 for incoming calls and 2 for the others.
 */
public interface CallEventSink {
    public void notifyCallStarted(String number, int direction, int strategy);
    public void notifyCallFinished(File file, int seconds, String number, ArrayList<String> waitingNumbers, int direction);
    public void notifyError(String message);
    public void notifyStartFailure(String message);
}
