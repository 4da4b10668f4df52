package br.com.renrabex.taxifonecliente.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts that may be requested from any thread.
 */
public class ToastUtil {

    private ToastUtil() {
    }

    /**
     * Shows message as a long toast, posted to the main looper so it can be called from
     * background threads and from the WebView's JavaScript bridge thread.
     */
    public static void showWithMainThread(final String message, final Context context) {
        if (context == null) {
            return;
        }
        final Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
