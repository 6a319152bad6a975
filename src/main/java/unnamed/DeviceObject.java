/*
 * Matches the running device against a lowercase model substring and an optional manufacturer
 * substring, and maps its stored audio source number to a strategy number.
 */
package unnamed;

import android.os.Build;

public class DeviceObject {
    private int audioSource;
    public String modelPattern;
    public String manufacturerPattern;

    /**
     * model must not be null; a null manufacturer matches any maker.
     */
    public DeviceObject(String model, String manufacturer, int audioSource) {
        this.modelPattern = model.toLowerCase();
        this.manufacturerPattern = manufacturer != null ? manufacturer.toLowerCase() : null;
        this.audioSource = audioSource;
    }

    //returns true if this recording strategy is indicated to be for this device
    public boolean matchesDevice() {
        // Case-insensitive substring test: pattern "sm-g" matches model "SM-G960F".
        boolean manufacturer = (manufacturerPattern == null) ||
                (Build.MANUFACTURER.toLowerCase().contains(manufacturerPattern));
        boolean model = Build.MODEL.toLowerCase().contains(modelPattern);

        return model && manufacturer;
    }

    public int getRecordingStrategy() {
        // 6 and 7 map to themselves, 4 to 1, 3 to 0, 2 to 2 and 1 to 3; anything else is logged
        // and gives 1.
        switch (audioSource) {
            case 6:
                return 6;
            case 7:
                return 7;
            case 4:
                return 1;
            case 3:
                return 0;
            case 2:
                return 2;
            case 1:
                return 3;
            default:
                Log.debug("DeviceObject", "Failed to acquire strategy for recording!");
                return 1;
        }
    }

    public int getAudioSource() {
        return this.audioSource;
    }
}
