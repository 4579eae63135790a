package android.support.v13.app;

import android.app.Fragment;

/**
 * Replacement for the support library's FragmentCompat, which is not served: hands the request on
 * to the platform fragment, whose onRequestPermissionsResult gets the answer.
 */
public class FragmentCompat {

    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        // Lacks the library's API-level check and its fallback for older platforms.
        fragment.requestPermissions(permissions, requestCode);
    }
}
