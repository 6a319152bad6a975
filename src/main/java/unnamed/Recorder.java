/*
 * Contract for a call recorder: configure sets the output, start begins recording and reports
 * through a RecordCallback, and the other methods act on that session.
 */
package unnamed;

import android.content.Context;

/**
 * Call configure first, then start. Call release when finished.
 */
public interface Recorder {
    public void start(RecordCallback callback, Context context);
    public void configure(String outputFolder, String fileName, AudioFormat format, int source);
    public void setStartDelay(int delay);
    public boolean isRecording();
    public void setPhoneStatus(int phoneState);
    public void release();
    public void deleteFile();
    public RecordItem getRecordItem();
}
