package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Broadcasts that stay inside the app's process. Each one is delivered on the main thread to
 * every receiver whose filter matches it and that is still registered then.
 */
public class BroadcastHelper {
    private static BroadcastHelper instance;

    private final Context context;
    private final Handler handler;
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<BroadcastReceiver, IntentFilter>();

    private BroadcastHelper(Context context) {
        this.context = context;
        this.handler = new Handler(context.getMainLooper());
    }

    public static synchronized BroadcastHelper getInstance(Context context) {
        if (instance == null) {
            instance = new BroadcastHelper(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.put(receiver, filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    public synchronized void sendBroadcast(final Intent intent) {
        for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {
            if (entry.getValue().match(context.getContentResolver(), intent, false, "BroadcastHelper") < 0) {
                continue;
            }
            final BroadcastReceiver receiver = entry.getKey();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isRegistered(receiver)) {
                        receiver.onReceive(context, intent);
                    }
                }
            });
        }
    }

    private synchronized boolean isRegistered(BroadcastReceiver receiver) {
        return receivers.containsKey(receiver);
    }
}
