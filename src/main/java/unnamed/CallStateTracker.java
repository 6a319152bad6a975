package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.milelia.call.services.CallRecorderService;

import java.util.HashMap;

/**
 * Hears the phone's state and the dialled numbers, starts CallRecorderService for each new call
 * and tells it when to start and stop recording. Log registers it on the application context.
 */
public class CallStateTracker extends BroadcastReceiver {
    // The tracker's own scale: 0 idle, 1 off-hook, 2 ringing. A call that rings while another
    // is off-hook leaves it at 1.
    private volatile int telephonyState;
    private volatile CallType currentCallType;
    private volatile String phoneNumber;
    private HashMap<String, Long> callWaitingNumbers = new HashMap<String, Long>();
    private boolean connected;
    private boolean dialled;
    private boolean recordingAllowed;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            startCall(context, CallType.OUT, intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER), false);
            dialled = true;
            return;
        }
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }

        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            if (telephonyState == 1) {
                if (number != null) {
                    callWaitingNumbers.put(number, System.currentTimeMillis());
                }
                return;
            }
            startCall(context, CallType.IN, number, false);
            setTelephonyState(2);
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            if (telephonyState == 1) {
                return;
            }
            // Off-hook with no ringing or dialling heard: the call was already connected.
            if (telephonyState == 0 && !dialled) {
                startCall(context, CallType.OUT, number, true);
            }
            if (phoneNumber == null) {
                phoneNumber = number;
            }
            setTelephonyState(1);
            Intent start = new Intent("telephony_status_action_start_record");
            start.putExtra(CallRecorderService.recTypeKey, 2);
            BroadcastHelper.getInstance(context).sendBroadcast(start);
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            dialled = false;
            if (telephonyState == 0) {
                return;
            }
            setTelephonyState(0);
            BroadcastHelper.getInstance(context).sendBroadcast(new Intent("telephony_status_action_stop_record"));
        }
    }

    private void startCall(Context context, CallType type, String number, boolean connected) {
        this.currentCallType = type;
        this.phoneNumber = number;
        this.connected = connected;
        this.callWaitingNumbers = new HashMap<String, Long>();
        context.startService(new Intent(context, CallRecorderService.class));
    }

    private void setTelephonyState(int state) {
        telephonyState = state;
        // Wakes a recorder that waits for the call to start or end.
        synchronized (CallRecorderService.sessionLock) {
            CallRecorderService.sessionLock.notifyAll();
        }
    }

    public int getTelephonyState() {
        return telephonyState;
    }

    public CallType getCurrentCallType() {
        return currentCallType;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public HashMap<String, Long> getCallWaitingNumbers() {
        return callWaitingNumbers;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isRecordingAllowed() {
        return recordingAllowed;
    }

    public void setRecordingAllowed(boolean recordingAllowed) {
        this.recordingAllowed = recordingAllowed;
    }
}
