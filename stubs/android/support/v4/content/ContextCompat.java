/*
 * Stand-in for android.support.v4.content.ContextCompat: support-v4 19.1.0 (the served jar) lacks
 * checkSelfPermission (API 23). This class, earlier on the classpath than the jar, hands it on to the framework.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
