package android.support.v4.content;

import android.content.Context;
import android.os.Process;

/**
 * Replacement for the support library's ContextCompat, which is served only as an AAR: hands on
 * to the platform's permission check for this process.
 */
public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
