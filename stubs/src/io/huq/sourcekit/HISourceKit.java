// Stand-in for the Huq SDK: no data is collected or sent, so recording does nothing.
package io.huq.sourcekit;

import android.app.Application;

public class HISourceKit {

    private static final HISourceKit instance = new HISourceKit();

    private HISourceKit() {
    }

    public static HISourceKit getInstance() {
        return instance;
    }

    public void recordWithAPIKey(String apiKey, Application application) {
    }

    public void stopRecording() {
    }
}
