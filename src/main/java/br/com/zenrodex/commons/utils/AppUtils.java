package br.com.zenrodex.commons.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Dialog and toast shortcuts.
 */
public class AppUtils {

    private AppUtils() {
    }

    /**
     * A dialog with a title, a message and one button that just closes it.
     */
    public static void showSimpleDialog(Context context, String title, String message, String buttonText) {
        new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(buttonText, null)
            .show();
    }

    /**
     * A dialog with a title, a message and one button handled by the listener. It can only be
     * left through that button.
     */
    public static void showSimpleDialog(Context context, String title, String message, String buttonText,
                                        DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(buttonText, listener)
            .show();
    }

    public static void showToastLong(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
