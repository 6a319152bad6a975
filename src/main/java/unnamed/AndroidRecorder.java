/*
 * Drives one call recording: configure fills a RecordItem, and start hands the whole session to a
 * new worker thread. That thread prepares the MediaRecorder, may wait startDelay milliseconds and
 * switch the speakerphone on, records, then waits until the call state leaves 1 or phoneStatus
 * becomes 3 before it stops. Every path of that thread ends in notifyStatus, which posts the
 * outcome to the main looper, so callbacks run on the main thread in posting order. Both waits use
 * CallRecorderService.sessionLock, so a notify on that shared lock wakes them early. release frees
 * the MediaRecorder and deleteFile removes the file remembered at start.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Handler;

import com.milelia.call.services.CallRecorderService;

import java.io.File;

/**
 * Records a call with MediaRecorder on its own thread and reports each outcome to the callback on
 * the main thread. configure must run before start, because prepareRecorder reads the record
 * item.
 */
public class AndroidRecorder implements Recorder {
    /**
     * Created by prepareRecorder; it stays null until then and again after release.
     */
    private MediaRecorder recorder;

    private RecordItem recordItem;
    /**
     * Written only by the worker thread: true from a successful startRecorder until just before
     * stopRecorder.
     */
    private boolean recording;
    private CallStateTracker callState;
    private Context context;
    private RecordCallback callback;

    /**
     * Milliseconds; 0, the constructor value, skips the start wait.
     */
    private int startDelay;
    private AudioManager audioManager;
    /**
     * Stored by setPhoneStatus; the value 3 ends the recording loop in start, and the
     * constructor's 0 never does.
     */
    private int phoneStatus;
    /**
     * Set only after a successful prepare, so deleteFile removes nothing before start has got that
     * far.
     */
    private File outputFile;
    /**
     * Holds the last failure text, often an exception message, which may be null; it is read when
     * the error callback runs.
     */
    protected String errorMessage;
    /**
     * Last status posted through notifyStatus; it stays -1 until the first post has run on the
     * main thread.
     */
    private int status;
    private boolean ignoreCallState;

    //if true, then the recorder should not take the call state into account

    public AndroidRecorder(Context context, CallStateTracker callState, boolean ignoreCallState) {
        this.context = context;
        this.callState = callState;
        this.ignoreCallState = ignoreCallState;
        this.startDelay = 0;

        this.audioManager = null;
        this.outputFile = null;
        this.errorMessage = "Unknown error";
        this.status = -1;
        this.phoneStatus = 0;
    }

    // 0 = started, 1 = error, 2 = finished
    public void notifyStatus(final int status) {
        // start must set the callback field before any post. The status store and the callback
        // both run later on the main thread, so status lags the worker until the runnable
        // executes. Values other than 0, 1 and 2 are stored but call nothing.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AndroidRecorder.this.status = status;
                switch (status) {
                    case 0:
                        AndroidRecorder.this.callback.onStarted();
                        break;
                    case 1:
                        // The message is read when this runnable runs, not when it was posted.
                        AndroidRecorder.this.callback.onError(AndroidRecorder.this.getErrorMessage());
                        break;
                    case 2:
                        AndroidRecorder.this.callback.onFinished(AndroidRecorder.this.getRecordItem());
                        break;
                }
            }
        });
    }

    @Override
    public void start(RecordCallback callback, final Context context) {
        this.callback = callback;

        // start returns at once; preparing, waiting and stopping all happen on this thread.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // If preparation fails, control skips to the final notifyStatus(1) with the
                // message that prepareRecorder set.
                if (prepareRecorder()) {
                    //remember the output file so it can be deleted later
                    outputFile = recordItem.getOutputFile();

                    //wait for the configured start delay before recording
                    if (!ignoreCallState && startDelay > 0) {
                        // The delay applies only if the call state is 1 at this check; an
                        // interrupt or a notify on sessionLock ends it early, and recording still
                        // goes ahead.
                        if (callState.getTelephonyState() == 1) {
                            synchronized (CallRecorderService.sessionLock) {
                                try {
                                    CallRecorderService.sessionLock.wait(startDelay);
                                } catch (InterruptedException ex) {
                                }
                            }
                        }
                    }

                    if (!ignoreCallState) {
                        //toggle the speakerphone if enabled in the settings
                        if (audioManager == null)
                            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        if (audioManager != null) {
                            if (!audioManager.isSpeakerphoneOn() && Settings.isSpeakerphoneEnabled()) {
                                Log.debug("AndroidRecorder", "Turning on speaker phone due to settings");
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException ex) {
                                }
                                // The speakerphone is only ever switched on here; nothing in this
                                // class turns it off.
                                audioManager.setSpeakerphoneOn(true);
                            }
                        }
                    }

                    // The state is read again after the delay, so a call that ended meanwhile
                    // gives the "Call already ended" error.
                    if (ignoreCallState || (callState.getTelephonyState() == 1)) {
                        try {
                            // onStarted is posted only after startRecorder returns; on failure the
                            // recorder is left for release to free.
                            startRecorder();
                            notifyStatus(0);
                        } catch (Exception ex) {
                            errorMessage = ex.getMessage();
                            notifyStatus(1);

                            return;
                        }

                        recording = true;

                        //wait for the call to end
                        synchronized (CallRecorderService.sessionLock) {
                            // The loop ends when the telephony state leaves 1 or setPhoneStatus
                            // stores 3; a user-requested recording waits for the 3 alone. The 10
                            // second timeout makes sure both are re-read even if no notify arrives.
                            while ((ignoreCallState || callState.getTelephonyState() == 1) && (phoneStatus != 3)) {
                                try {
                                    //re-check the state every 10 seconds
                                    CallRecorderService.sessionLock.wait(10000);
                                } catch (InterruptedException ex) {
                                }
                            }
                        }

                        try {
                            // Cleared before stopping, so isRecording is false even if
                            // stopRecorder throws.
                            recording = false;
                            stopRecorder();

                            notifyStatus(2);
                        } catch (Exception ex) {
                            errorMessage = ex.getMessage();
                            notifyStatus(1);
                        }
                        // Returning keeps the final notifyStatus(1) from posting a second outcome.
                        return;
                    } else {
                        errorMessage = "Call already ended";
                    }
                }

                notifyStatus(1);
            }
        });

        thread.start();
    }

    @Override
    public void configure(String outputFolder, String fileName, AudioFormat format, int source) {
        // Created once and reused; a second configure overwrites the same item, and setDirectory
        // creates the folder.
        if (recordItem == null)
            recordItem = new RecordItem();
        recordItem.setDirectory(outputFolder);
        recordItem.setFileName(fileName);
        recordItem.setFormat(format);
        recordItem.setSource(source);
    }

    /**
     * Returns true only when the MediaRecorder is prepared; any exception sets errorMessage and
     * returns false.
     */
    public boolean prepareRecorder() {
        recording = false;

        try {
            // With ignoreCallState set, preparation always fails, so start ends with onError
            // carrying this message.
            if (ignoreCallState) {
                throw new Exception("Does not support microphone recording");
            }

            // The MediaRecorder settings below are fixed and do not read the format or source
            // given to configure; only the output path comes from the record item.
            recordItem.setConfig(AudioFormat.AMR, 1,
                    -1, -1);

            recorder = new MediaRecorder();
            // MediaRecorder needs this order: audio source, then output format, then encoder and
            // file, then prepare.
            recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
            // For example, folder "/rec", name "call.3gp" and format AMR give "/rec/call.amr".
            recorder.setOutputFile(recordItem.getOutputFile().getAbsolutePath());
            recorder.prepare();

            return true;
        } catch (IllegalStateException ex) {
            errorMessage = ex.getMessage();
        } catch (Exception ex) {
            errorMessage = ex.getMessage();
        }

        return false;
    }

    // CallRecorder replaces these two with its AudioRecord capture.
    protected void startRecorder() throws Exception {
        recorder.start();
    }

    protected void stopRecorder() throws Exception {
        recorder.stop();
    }

    @Override
    public void setStartDelay(int delay) {
        // The worker reads this once, after preparation.
        this.startDelay = delay;
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void setPhoneStatus(int phoneState) {
        // Storing 3 does not notify sessionLock, so the recording loop sees it at its next wake,
        // at most about 10 seconds later.
        this.phoneStatus = phoneState;
    }

    @Override
    public void release() {
        // A second call does nothing because the field is cleared; release failures are only
        // logged.
        if (recorder != null) {
            try {
                recorder.release();
            } catch (Exception ex) {
                Log.debug("AndroidRecorder", "Failure during release of MediaRecorder: " + ex.getMessage());
            }
            recorder = null;
        }
    }

    @Override
    public RecordItem getRecordItem() {
        return recordItem;
    }

    @Override
    public void deleteFile() {
        Log.debug("AndroidRecorder", "Attempting to remove file...");

        // The field is cleared after deletion, so a repeat call does nothing.
        if (outputFile != null && outputFile.exists()) {
            outputFile.delete();
            outputFile = null;
        }
    }
}
