/*
 * Tests how call-state broadcasts become recordings: incoming and outgoing direction, the start
 * delays, numbers that ring during a call, the start and stop broadcasts and the setting that
 * turns call recording off. Each test plays the telephony broadcasts through PhoneTestBase and
 * checks the started and finished events that the sink writes.
 */
package com.milelia.call.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;

import unnamed.BroadcastHelper;
import unnamed.Log;

public class CallStateTrackerTest extends PhoneTestBase {
    @Test
    public void incomingCallIsRecordedWithTheNumberThatWaited() {
        answer("+15550101");
        // A number that rings while a call is off-hook is kept as a waiting number and shows up in
        // the finished event.
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+15550102");
        // Just over a second, so the reported duration is 1.
        run(1100);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        // The fields are seconds, number, waiting numbers and direction. Direction 1 is incoming.
        assertEquals("finished 1 +15550101 [+15550102] 1", await("finished"));
        // No contacts provider is registered here, so the name is Unknown_Contact.
        assertTrue(finishedFile.getName().startsWith("IN-Unknown_Contact(+15550101)-"));
        assertTrue(finishedFile.length() > 0);
    }

    @Test
    public void outgoingCallIsRecordedAfterTheOutgoingDelay() {
        settings.putInt("outgoingDelay", 1).commit();
        // The number comes from the outgoing-call broadcast, because the off-hook state below
        // carries none.
        dial("+15550103");
        createService();
        long begin = System.currentTimeMillis();
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // The fields are number, direction and strategy. Direction 2 is outgoing.
        assertEquals("started +15550103 2 2", await("started"));
        // outgoingDelay counts seconds, so 1 holds the start back at least 1000 ms.
        assertTrue(System.currentTimeMillis() - begin >= 1000);
        run(1100);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals("finished 1 +15550103 [] 2", await("finished"));
        assertTrue(finishedFile.getName().startsWith("OUT-"));
    }

    @Test
    public void startWaitsTheDelayUnlessTheCallWasConnected() {
        settings.putInt("incomingDelay", 1).putInt("outgoingDelay", 2).commit();
        long begin = System.currentTimeMillis();
        answer("+15550104");
        // answer returns only once recording has started, so its duration shows the 1-second
        // incoming delay.
        assertTrue(System.currentTimeMillis() - begin >= 1000);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        await("finished");
        events.clear();

        // Off-hook with no ringing or dialling heard: the running service records at once.
        begin = System.currentTimeMillis();
        // The call is reported with direction 2, yet the 2-second outgoing delay does not apply.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, "+15550105");
        await("started +15550105 2");
        assertTrue(System.currentTimeMillis() - begin < 1000);
    }

    @Test
    public void secondStartIsIgnoredAndTheStopBroadcastEndsTheRecording() {
        answer("+15550106");
        BroadcastHelper helper = BroadcastHelper.getInstance(app);
        // A start broadcast during a recording must not start a second one.
        helper.sendBroadcast(new Intent("telephony_status_action_start_record").putExtra(CallRecorderService.recTypeKey, 2));
        run(200);
        helper.sendBroadcast(new Intent("telephony_status_action_stop_record"));
        await("finished");
        assertEquals(1, events.stream().filter(e -> e.startsWith("started")).count());
        // A single entry in root shows that the ignored start made no file of its own.
        assertEquals(1, root.list().length);
    }

    @Test
    public void withCallRecordingOffOnlyAnAllowedCallIsRecorded() {
        settings.putBoolean("callRecordingEnabled", false).commit();
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+15550107");
        createService();
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, "+15550107");
        run(500);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        // The call that is not allowed produces no event of any kind, not even an error.
        assertTrue(events.isEmpty());

        // Allowing recording through the tracker lets the next call be recorded despite the
        // setting. The service that is already running handles it without being created again.
        Log.getInstance(null).getCallStateTracker().setRecordingAllowed(true);
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+15550108");
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, "+15550108");
        await("started +15550108");
    }
}
