/*
 * Static helper that builds and shows an alert with a title, a message and one OK button.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;

public abstract class DialogUtils {
    /**
     * Shows a dialog with the title, the message and an OK button that closes it.
     */
    public static void showErrorDialog(Activity activity, String title, String message) {
        // The null listener means OK only dismisses the dialog. The dialog is not returned, so
        // code cannot close it.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
