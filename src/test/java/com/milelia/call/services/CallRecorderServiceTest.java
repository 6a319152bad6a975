/*
 * Tests the recorder service's own behaviour in the phone that PhoneTestBase sets up: its helpers
 * for naming files and folders, how it picks a device strategy and recording mode, how it stops
 * when started with nothing to do, its foreground notification and how it refuses bad start
 * requests. Most tests drive a call through answer and phone. They then read the events the sink
 * wrote or look at shadows of the platform objects the service used. Two nested classes stand in
 * for the phone: a contacts provider that knows one number, and an AudioManager shadow that keeps
 * every parameter set on it in a static list.
 */
package com.milelia.call.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import unnamed.BroadcastHelper;
import unnamed.Log;

public class CallRecorderServiceTest extends PhoneTestBase {
    @Test
    public void helpersSanitizeNamesAndBuildTheRecordDir() {
        // A run of unwanted characters becomes one underscore: the space and bracket before Work
        // give a single underscore, so 17 characters become 16.
        assertEquals("John_Smith_Work_", CallRecorderService.sanitizeFileName("John Smith (Work)"));
        // Unlike sanitizeFileName, this keeps the dot and only replaces the space with the given
        // string.
        assertEquals("J._Doe", CallRecorderService.replaceInvalidChars("J. Doe", "_"));
        settings.putBoolean("sortByMonth", true).putBoolean("sortByContact", true).commit();
        // GregorianCalendar counts months from zero, so month 2 is March and the folder is
        // 03-2024. The contact folder is sanitized, which turns "J. Doe" into J_Doe.
        String dir = CallRecorderService.getRecordDir("J. Doe", new GregorianCalendar(2024, 2, 5).getTimeInMillis());
        assertEquals(root + "/03-2024/J_Doe", dir);
        // Asking for the directory also creates it on disk.
        assertTrue(new File(dir).isDirectory());
        settings.remove("recordPath").commit();
        // Without a record path the result is null, whatever the contact and time.
        assertNull(CallRecorderService.getRecordDir("J. Doe", 0L));
    }

    @Test
    public void fileAndFolderAreNamedAfterTheContactAndSorted() {
        // Registers the nested Contacts provider under the real contacts authority, so the
        // service's name lookup reaches it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        settings.putBoolean("sortByMonth", true).putBoolean("sortByContact", true).commit();
        answer("+15550301");
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        await("finished");
        // The month folder comes from today's date, because the recording starts now.
        File month = new File(root, new SimpleDateFormat("MM-yyyy").format(new Date()));
        assertEquals(new File(month, "Anna_Smith"), finishedFile.getParentFile());
        // An incoming call gives the IN- prefix, then the sanitized name, then the raw number in
        // brackets.
        assertTrue(finishedFile.getName().startsWith("IN-Anna_Smith(+15550301)-"));
    }

    @Test
    public void deviceStrategyForAListedModelAListedDeviceAndNeither() {
        // A model on the service's list decides the strategy.
        ShadowBuild.setModel("HERO200");
        assertEquals(2, CallRecorderService.getDeviceStrategy());
        ShadowBuild.setModel("Pixel");
        // With a model that is not listed, the device name decides.
        ShadowBuild.setDevice("falcon");
        assertEquals(6, CallRecorderService.getDeviceStrategy());
        ShadowBuild.setDevice("generic");
        // When neither the model nor the device is listed, the result is 1.
        assertEquals(1, CallRecorderService.getDeviceStrategy());
    }

    @Test
    public void unsetRecordingModeFollowsTheDeviceStrategy() {
        // No recordingMode setting is stored, so the mode comes from this device's strategy.
        ShadowBuild.setDevice("falcon");
        answer("+15550302");
        // Mode 6 records on strategy 6, which the callback names 4.
        assertEquals("started +15550302 1 4", await("started"));
    }

    @Test
    public void nullStartIntentShutsTheServiceDownAndBindingGivesTheBinder() {
        // Created without a start command, so the intent can be passed by hand below.
        controller = Robolectric.buildService(CallRecorderService.class).create();
        // A null intent makes the service stop itself and return 2, which is
        // Service.START_NOT_STICKY.
        assertEquals(2, controller.get().onStartCommand(null, 0, 1));
        assertEquals(CallRecorderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Binding reads nothing from the intent and returns the service's LocalBinder.
        assertTrue(controller.get().onBind(null) instanceof CallRecorderService.LocalBinder);
    }

    @Test
    public void serviceWithNothingToDoStopsItselfOnceThePhoneIsIdle() {
        controller = Robolectric.buildService(CallRecorderService.class).create();
        // Waking the waiters on the service's monitor while no call is in progress lets the
        // service find it has nothing to do.
        synchronized (CallRecorderService.inCallMonitor) {
            CallRecorderService.inCallMonitor.notifyAll();
        }
        Intent stopped = null;
        // Polls for up to 700 rounds of at least 10 ms each, about 7 seconds, because the stop
        // happens off the test thread.
        for (int i = 0; i < 700 && stopped == null; i++) {
            run(10);
            stopped = shadowOf(app).getNextStoppedService();
        }
        assertNotNull(stopped);
    }

    @Test
    public void foregroundShowsTheDefaultNotificationAndTheUpdateTheFallback() {
        // Both notifications are set before the service is created, because it goes to the
        // foreground with the default one during create.
        Log.getInstance(null).setDefaultNotification(new Log.NotificationInfo("t", "Default", "m", android.R.drawable.ic_btn_speak_now));
        Log.getInstance(null).setFallbackNotification(new Log.NotificationInfo("t", "Fallback", "m", android.R.drawable.ic_btn_speak_now));
        controller = Robolectric.buildService(CallRecorderService.class).create();
        Notification foreground = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Default", foreground.extras.getString(Notification.EXTRA_TITLE));
        // The update broadcast makes the service post the fallback notification under id 1.
        BroadcastHelper.getInstance(app).sendBroadcast(new Intent("action.cri.notification.update"));
        run(0);
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Fallback", shown.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void startIsRefusedWithoutPermissionOrRecordPathOrForAnotherType() {
        controller = Robolectric.buildService(CallRecorderService.class).create();
        // The checks run in order: permission, then record path, then type. Each step restores the
        // previous condition, so only one cause fails at a time.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        assertEquals("failure Insufficient app permissions to record calls", start(2));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        settings.remove("recordPath").commit();
        assertEquals("failure Call record storage location not set", start(2));
        settings.putString("recordPath", root.getPath()).commit();
        // Type 2 is accepted in other tests, while 3 is rejected with its number in the message.
        assertEquals("failure Unknown recording type: 3", start(3));
    }

    @Test
    @Config(shadows = AudioParameters.class)
    public void htcM8TurnsTheRecordingModesOnForTheRecordingAndOffAfter() {
        // The list is static and outlives each test, so it is emptied before the call.
        AudioParameters.set.clear();
        ShadowBuild.setDevice("htc_m8");
        answer("+15550303");
        // Both modes are already on by the time answer has seen the started event.
        assertEquals(Arrays.asList("INCALL_RECORDING_MODE=ON", "VOICE_RECORDING_MODE=ON"), AudioParameters.set);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        await("finished");
        // Stopping appends the matching OFF pair in the same order, after the ON pair.
        assertEquals(Arrays.asList("INCALL_RECORDING_MODE=ON", "VOICE_RECORDING_MODE=ON",
                "INCALL_RECORDING_MODE=OFF", "VOICE_RECORDING_MODE=OFF"), AudioParameters.set);
    }

    @Test
    public void mode7RecordsVoiceCallAsAmrWbThroughMediaRecorderWithTheSpeakerOn() throws Exception {
        // The WAV setting does not apply in mode 7, which writes AMR-WB as the asserts below show.
        settings.putInt("recordingMode", 7).putBoolean("speakerphoneEnabled", true).putString("audioFormat", "WAV").commit();
        answer("+15550304");
        // Mode 7 is reported as strategy 3 in the started event.
        assertEquals("started +15550304 1 3", await("started"));
        // Reads the service's recorder field, then the MediaRecorder held in that object's own
        // recorder field.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field(field(controller.get(), "recorder"), "recorder"));
        assertEquals(MediaRecorder.AudioSource.VOICE_CALL, recorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.AMR_WB, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_WB, recorder.getAudioEncoder());
        // The extension follows the MediaRecorder output format, not the audioFormat setting.
        assertTrue(recorder.getOutputPath().endsWith(".amr"));
        assertTrue(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
    }

    private String start(int type) {
        // Clearing the events first makes await return this attempt's failure, not one from an
        // earlier start.
        events.clear();
        BroadcastHelper.getInstance(app).sendBroadcast(
                new Intent("telephony_status_action_start_record").putExtra(CallRecorderService.recTypeKey, type));
        // A start that succeeds sends no failure event, so await ends in an AssertionError after
        // about 10 seconds.
        return await("failure");
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared by the exact runtime class, not by its
        // superclasses, and throws NoSuchFieldException for anything else.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The phone's contacts: one, Anna Smith at +15550301. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // addRow needs one value for each column, so this works only when the lookup asks for
            // a single column.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The number is the last path segment of the lookup uri. Any other number gets an
            // empty cursor, which means no match.
            if ("+15550301".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{"Anna Smith"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Keeps each audio parameter that the service sets, as the phone's audio layer would. */
    @Implements(AudioManager.class)
    public static class AudioParameters extends ShadowAudioManager {
        /**
         * Static because Robolectric creates the shadow itself, so the test reads the calls
         * through the class.
         */
        static final List<String> set = new ArrayList<String>();

        @Implementation
        protected void setParameters(String keyValuePairs) {
            // Keeps each string exactly as passed, in call order.
            set.add(keyValuePairs);
        }
    }
}
