package unnamed;

/**
 * Output formats of a recording.
 */
public enum AudioFormat {
    AMR,
    WAV,
    AAC,
    MP3;

    public String getExtension() {
        return RecordItem.getFormatExtension(this);
    }
}
