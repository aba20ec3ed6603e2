// Stand-in for the Huq SDK: no data is collected or sent; it only remembers whether recording is on.
package io.huq.sourcekit;

import android.app.Application;

public class HISourceKit {

    private static final HISourceKit instance = new HISourceKit();
    private boolean recording;

    private HISourceKit() {
    }

    public static HISourceKit getInstance() {
        return instance;
    }

    public synchronized void recordWithAPIKey(String apiKey, Application application) {
        recording = true;
    }

    public synchronized void stopRecording() {
        recording = false;
    }
}
