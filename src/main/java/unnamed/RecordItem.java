/*
 * Holds one recording's output folder, base file name, format, source and config, and builds the
 * output file path from them. Static lookups turn a format into a name or extension and a source
 * number into a name, label or strategy number. setDirectory also creates the folder on disk.
 */
package unnamed;

import java.io.File;

public class RecordItem {
    private String directory;
    private String fileName;
    private AudioFormat format;
    private int source;
    private RecordConfig config;
    private int state;

    /**
     * Defaults: empty folder and name, AMR, and source -1, which every source lookup reports as
     * unknown.
     */
    public RecordItem() {
        directory = "";
        fileName = "";
        format = AudioFormat.AMR; //default value
        source = -1;
        config = null;
        state = 0;
    }

    public static String getFormatName(AudioFormat format) {
        switch (format) {
            case AMR:
                return "AMR";
            case WAV:
                return "WAV";
            case AAC:
                return "AAC";
            case MP3:
                return "MP3";
            default:
                return "UNKNOWN_AUDIO_FORMAT";
        }
    }

    /**
     * Uses the same source numbers as getSourceLabel and mapSourceToStrategy; unlisted numbers
     * give the UNKNOWN name.
     */
    public static String getSourceName(int source) {
        switch (source) {
            case 6:
                return "AOSP_RECORDING";
            case 8:
                return "AOSP_RECORDING2";
            case 7:
                return "MEDIA_RECORDER";
            case 1:
                return "MIC";
            case 4:
                return "VOICE_CALL";
            case 3:
                return "VOICE_DOWNLINK";
            case 2:
                return "VOICE_UPLINK";
            default:
                return "UNKNOWN_AUDIO_SOURCE";
        }
    }

    public static String getSourceLabel(int source) {
        switch (source) {
            case 6:
                return "Native";
            case 8:
                return "Native2";
            case 7:
                return "Legacy";
            case 1:
                return "Mic";
            case 4:
                return "Android";
            case 3:
                return "A";
            case 2:
                return "C";
            default:
                return "UNKNOWN";
        }
    }

    public int getSource() {
        return source;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setConfig(AudioFormat format, int audioSource, int bitRate, int channels) {
        this.config = new RecordConfig(format, audioSource, bitRate, channels);
    }

    public void setDirectory(String path) {
        File fileHandle = new File(path);
        Log.debug("RecordItem", "Setting directory");
        // mkdirs also creates any missing parent folders; the path is stored whether or not it
        // succeeds.
        fileHandle.mkdirs();
        this.directory = path;
    }

    public AudioFormat getFormat() {
        return this.format;
    }

    public void setSource(int source) {
        Log.debug("RecordItem", "Setting record source to " + getSourceName(source));
        this.source = source;
    }

    public void setFormat(AudioFormat format) {
        Log.debug("RecordItem", "Setting record format to " + getFormatName(format));
        this.format = format;
    }

    public void setFileName(String fileName) {
        // Only the text after the last dot is dropped: "a.b.wav" becomes "a.b", and ".wav" becomes
        // an empty name.
        if (fileName.contains(".")) {
            this.fileName = fileName.substring(0, fileName.lastIndexOf('.'));
        } else {
            this.fileName = fileName;
        }
        Log.debug("RecordItem", "Setting filename");
    }

    public File getOutputFile() {
        // The extension always comes from the format, so folder "/x", name "rec" and AAC give
        // "/x/rec.aac"; an empty folder gives "/rec.aac".
        return new File(this.directory + "/" + this.fileName + getFormatExtension(this.format));
    }

    public static String getFormatExtension(AudioFormat format) {
        switch (format) {
            case AMR:
                return ".amr";
            case WAV:
                return ".wav";
            case AAC:
                return ".aac";
            case MP3:
                return ".mp3";
            default:
                return ".unk";
        }
    }

    /**
     * Same mapping as DeviceObject.getRecordingStrategy, plus 8 mapping to itself.
     */
    public static int mapSourceToStrategy(int recordSource) {
        switch (recordSource) {
            case 6:
                return 6;
            case 8:
                return 8;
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
                Log.debug("RecordItem", "Failed to acquire strategy for recording!");
                return 1;
        }
    }

    /**
     * Non-static inner class, so each instance belongs to a RecordItem; setConfig builds a new one
     * each time.
     */
    public class RecordConfig {
        private AudioFormat format;
        private int source;
        private int bitRate;
        private int channels;

        public RecordConfig(AudioFormat format, int source, int bitRate, int channels) {
            this.format = format;
            this.source = source;
            this.bitRate = bitRate;
            this.channels = channels;
        }
    }
}
