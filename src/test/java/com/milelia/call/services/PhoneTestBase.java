/*
 * Gives each test fresh singletons, granted permissions, a temporary record root set as
 * recordPath, a tone source for AudioRecord, and listeners that turn every sink and file callback
 * into a line in events. Tests then play telephony broadcasts with phone and dial, create the
 * service the tracker asked for with createService, and wait on events with await. await keeps the
 * main looper running so broadcasts and posted work go through. hangUp runs after every test to
 * end any call and destroy the service.
 */
package com.milelia.call.services;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.BroadcastHelper;
import unnamed.CallEventSink;
import unnamed.FileListener;
import unnamed.Log;

/**
 * Robolectric as the phone: permissions, a microphone that hears a tone at real-time pace, the
 * telephony broadcasts and the service the tracker starts. The app's sink and file listener write
 * each event to events.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTestBase {
    protected Application app;
    /**
     * One editor shared by the setup and the tests. Each change is committed at once so the
     * service sees it.
     */
    protected SharedPreferences.Editor settings;
    /**
     * A new temporary directory for each test, stored as recordPath.
     */
    protected File root;
    /**
     * Set by createService or by a test. hangUp destroys the service only when this is set.
     */
    protected ServiceController<CallRecorderService> controller;
    /**
     * The file from the latest finished event.
     */
    protected File finishedFile;
    /**
     * Written from the service's threads and read by the test thread, hence synchronized.
     * Iterating still needs a lock on the list, as await takes.
     */
    protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUpPhone() throws Exception {
        // Clearing each static instance field makes Log and BroadcastHelper rebuild for this
        // test's application, so no listener or state from an earlier test carries over.
        for (Class<?> singleton : new Class<?>[]{Log.class, BroadcastHelper.class}) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        root = Files.createTempDirectory("calls").toFile();
        settings = PreferenceManager.getDefaultSharedPreferences(app).edit();
        settings.putString("recordPath", root.getPath()).commit();
        // A square wave of 8 samples at +4000 then 8 at -4000, paced at 8000 samples a second. For
        // example, a read of 1600 samples sleeps 200 ms.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = (short) (i % 16 < 8 ? 4000 : -4000);
                }
                sleep(size / 8);
                return size;
            }
        });
        Log log = Log.getInstance(app);
        // The file name goes into events, so await("file") gives the recording's name.
        log.setFileListener(new FileListener() {
            @Override
            public void onFileReady(File file) {
                events.add("file " + file.getName());
            }
        });
        log.setEventSink(new CallEventSink() {
            @Override
            public void notifyCallStarted(String number, int direction, int strategy) {
                events.add("started " + number + " " + direction + " " + strategy);
            }

            @Override
            public void notifyCallFinished(File file, int seconds, String number, ArrayList<String> waitingNumbers, int direction) {
                // Kept so a test can check the file that the finished event named.
                finishedFile = file;
                events.add("finished " + seconds + " " + number + " " + waitingNumbers + " " + direction);
            }

            @Override
            public void notifyError(String message) {
                events.add("error " + message);
            }

            @Override
            public void notifyStartFailure(String message) {
                events.add("failure " + message);
            }
        });
    }

    @After
    public void hangUp() {
        // Ends any call first, so an active recording stops before the service is destroyed. Tests
        // also call this directly between rounds.
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Lets a recorder that was still running report here rather than in the next test.
        run(500);
        if (controller != null) {
            controller.destroy();
            // The service's thread stops it through Log once it sees the interrupt.
            for (int i = 0; i < 100 && shadowOf(app).getNextStoppedService() == null; i++) {
                sleep(10);
            }
        }
    }

    protected void phone(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        // Sent as the system would send it; run(0) then delivers it to the receivers before this
        // returns.
        app.sendBroadcast(intent);
        run(0);
    }

    protected void dial(String number) {
        // Gives the tracker the dialled number before any off-hook state arrives.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        run(0);
    }

    /** Creates the service that the tracker started, from the intent it started it with. */
    protected CallRecorderService createService() {
        // Uses the intent the tracker started the service with, then runs onCreate followed by
        // onStartCommand with flags 0 and start id 1.
        controller = Robolectric.buildService(CallRecorderService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        return controller.get();
    }

    /** Rings, answers and waits until recording runs. */
    protected void answer(String number) {
        // Ringing makes the tracker start the service, which must then be created before the
        // off-hook state arrives.
        phone(TelephonyManager.EXTRA_STATE_RINGING, number);
        createService();
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, number);
        await("started");
    }

    /** Runs the main looper until an event begins with prefix, and returns it. */
    protected String await(String prefix) {
        // Up to 1000 rounds of at least 10 ms, about 10 seconds, before failing with the events
        // seen so far. The earliest matching event wins.
        for (int i = 0; i < 1000; i++) {
            // A synchronized list must be locked while it is iterated.
            synchronized (events) {
                for (String event : events) {
                    if (event.startsWith(prefix)) {
                        return event;
                    }
                }
            }
            run(10);
        }
        throw new AssertionError("no '" + prefix + "' in " + events);
    }

    protected static void run(long millis) {
        // A do-while, so run(0) still idles the looper once. For example, run(25) idles and sleeps
        // 10 ms about three times.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // Sleeps at most 10 ms between idles so posted work runs promptly. For run(0) the
            // sleep is 0.
            sleep(Math.min(10, millis));
        } while (System.currentTimeMillis() < end);
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
        }
    }
}
