package unnamed;

import java.io.File;

/**
 * The app implements this and hands it to Log. It hears of each recording file once it exists.
 */
public interface FileListener {
    public void onFileReady(File file);
}
