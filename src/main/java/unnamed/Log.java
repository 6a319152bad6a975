package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.milelia.call.services.CallRecorderService;

/**
 * The library's entry point. The app calls getInstance with a context at start-up, which makes
 * the CallStateTracker and registers it for the telephony broadcasts, and hands in its
 * CallEventSink, FileListener and notifications here.
 */
public class Log {
    private static Log instance;

    private final Context context;
    private final CallStateTracker callStateTracker;
    private CallEventSink eventSink;
    private FileListener fileListener;
    private NotificationInfo defaultNotification;
    private NotificationInfo fallbackNotification;

    private Log(Context context) {
        this.context = context;
        this.callStateTracker = new CallStateTracker();

        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        context.registerReceiver(callStateTracker, filter);
    }

    /**
     * The first call must pass a context; later calls may pass null.
     */
    public static synchronized Log getInstance(Context context) {
        if (instance == null) {
            instance = new Log(context.getApplicationContext());
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Stops CallRecorderService, which ends the recording session.
     */
    public void stopService(Context context) {
        context.stopService(new Intent(context, CallRecorderService.class));
    }

    public CallStateTracker getCallStateTracker() {
        return callStateTracker;
    }

    public CallEventSink getEventSink() {
        return eventSink;
    }

    public void setEventSink(CallEventSink eventSink) {
        this.eventSink = eventSink;
    }

    public FileListener getFileListener() {
        return fileListener;
    }

    public void setFileListener(FileListener fileListener) {
        this.fileListener = fileListener;
    }

    public NotificationInfo getDefaultNotification() {
        return defaultNotification;
    }

    public void setDefaultNotification(NotificationInfo defaultNotification) {
        this.defaultNotification = defaultNotification;
    }

    public NotificationInfo getFallbackNotification() {
        return fallbackNotification;
    }

    public void setFallbackNotification(NotificationInfo fallbackNotification) {
        this.fallbackNotification = fallbackNotification;
    }

    public static void log(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void debug(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    /**
     * What a notification of the service shows.
     */
    public static class NotificationInfo {
        private final String ticker;
        private final String title;
        private final String message;
        private final int icon;

        public NotificationInfo(String ticker, String title, String message, int icon) {
            this.ticker = ticker;
            this.title = title;
            this.message = message;
            this.icon = icon;
        }

        public String getTicker() {
            return ticker;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public int getIcon() {
            return icon;
        }
    }
}
