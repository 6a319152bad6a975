package unnamed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.milelia.call.services.CallRecorderService;

/**
 * The library's settings, read from the app's default SharedPreferences under keys named after
 * the getters.
 */
public class Settings {
    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(Log.getInstance(null).getContext());
    }

    public static String getRecordPath() {
        return preferences().getString("recordPath", null);
    }

    public static AudioFormat getAudioFormat() {
        return AudioFormat.valueOf(preferences().getString("audioFormat", AudioFormat.AMR.name()));
    }

    /**
     * An unset mode is the one getDeviceStrategy picks for this device.
     */
    public static int getRecordingMode() {
        SharedPreferences preferences = preferences();
        if (!preferences.contains("recordingMode")) {
            return CallRecorderService.getDeviceStrategy();
        }
        return preferences.getInt("recordingMode", 0);
    }

    public static boolean isCallRecordingEnabled() {
        return preferences().getBoolean("callRecordingEnabled", true);
    }

    public static int getAutoDeleteSeconds() {
        return preferences().getInt("autoDeleteSeconds", 0);
    }

    public static int getIncomingDelay() {
        return preferences().getInt("incomingDelay", 0);
    }

    public static int getOutgoingDelay() {
        return preferences().getInt("outgoingDelay", 0);
    }

    public static boolean isSortByMonth() {
        return preferences().getBoolean("sortByMonth", false);
    }

    public static boolean isSortByContact() {
        return preferences().getBoolean("sortByContact", false);
    }

    public static boolean isSpeakerphoneEnabled() {
        return preferences().getBoolean("speakerphoneEnabled", false);
    }
}
