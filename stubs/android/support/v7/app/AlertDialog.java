package android.support.v7.app;

import android.content.Context;

/**
 * Replacement for the support library's AlertDialog, which is served only as an AAR: its Builder
 * is the platform's AlertDialog.Builder.
 */
public class AlertDialog {

    /**
     * Builds platform dialogs, not AppCompat-styled ones.
     */
    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
