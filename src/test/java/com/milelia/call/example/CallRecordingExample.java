package com.milelia.call.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.milelia.call.services.CallRecorderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import unnamed.CallEventSink;
import unnamed.FileListener;
import unnamed.Log;

/**
 * The start: one incoming call, recorded by the library as an app joins it, on Robolectric as the
 * phone. Run it with: mvn -B test -Dtest=CallRecordingExample
 */
@RunWith(RobolectricTestRunner.class)
public class CallRecordingExample {
    private volatile boolean finished;

    @Test
    public void recordOneIncomingCall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // The phone's part: the user granted the permissions, and the microphone hears a tone.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long samples;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++, samples++) {
                    buffer[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * samples / 8000.0));
                }
                try {
                    Thread.sleep(size / 8); // 8000 samples a second
                } catch (InterruptedException ex) {
                }
                return size;
            }
        });

        // The app's part: where to record, then the library's entry point and what it hands in.
        File recordings = Files.createTempDirectory("recordings").toFile();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("recordPath", recordings.getAbsolutePath()).commit();
        Log log = Log.getInstance(app);
        log.setDefaultNotification(new Log.NotificationInfo("Recording", "Call recorder", "Recording calls",
                android.R.drawable.ic_btn_speak_now));
        log.setFileListener(new FileListener() {
            @Override
            public void onFileReady(File file) {
                System.out.println("file ready: " + file);
            }
        });
        log.setEventSink(new CallEventSink() {
            @Override
            public void notifyCallStarted(String number, int direction, int strategy) {
                System.out.println("call started: number " + number + ", direction " + direction + ", strategy " + strategy);
            }

            @Override
            public void notifyCallFinished(File file, int seconds, String number, ArrayList<String> waitingNumbers, int direction) {
                System.out.println("call finished: " + file + " (" + file.length() + " bytes), " + seconds + " s, number "
                        + number + ", waiting " + waitingNumbers + ", direction " + direction);
                finished = true;
            }

            @Override
            public void notifyError(String message) {
                System.out.println("error: " + message);
                finished = true;
            }

            @Override
            public void notifyStartFailure(String message) {
                System.out.println("start failure: " + message);
                finished = true;
            }
        });

        // The phone rings; the tracker starts the service, which the system then creates.
        phoneState(app, TelephonyManager.EXTRA_STATE_RINGING, "+15550100");
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(CallRecorderService.class, started).create().startCommand(0, 1);

        // The call is answered, and ended three seconds later.
        phoneState(app, TelephonyManager.EXTRA_STATE_OFFHOOK, "+15550100");
        runMainLooper(3000);
        phoneState(app, TelephonyManager.EXTRA_STATE_IDLE, null);
        for (int i = 0; i < 500 && !finished; i++) {
            runMainLooper(10);
        }
    }

    private static void phoneState(Application app, String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        runMainLooper(0);
    }

    private static void runMainLooper(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(Math.min(10, millis));
            } catch (InterruptedException ex) {
            }
        } while (System.currentTimeMillis() < end);
    }
}
