/*
 * Stand-in for android.support.v4.app.ActivityCompat: support-v4 19.1.0 (the served jar) lacks
 * requestPermissions (API 23). This class, earlier on the classpath than the jar, hands it on to the framework.
 */
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    /**
     * No path below API 23, unlike the support class.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
