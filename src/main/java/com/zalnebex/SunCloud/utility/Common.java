package com.zalnebex.SunCloud.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.Base64;

import com.google.android.gms.common.GoogleApiAvailability;
import com.zalnebex.SunCloud.ShareManager;

/**
 * Static helpers shared by the screens.
 */
public class Common {
    private Common() {
    }

    /**
     * Starts a POST of json to the server URL plus path (such as "/GetCasesCount") and returns
     * the running task, or null, starting nothing, when no server URL is set. The pool executor
     * keeps requests from queueing behind the screens' own AsyncTasks.
     */
    public static HttpAsyncRequest sendHttpPostRequest(String path, HttpAsyncPostExecuteDelegate delegate, String json) {
        String serverURL = ShareManager.getInstance().serverURL;
        if (serverURL == null) {
            return null;
        }

        HttpAsyncRequest request = new HttpAsyncRequest(delegate);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serverURL + path, json);
        return request;
    }

    /**
     * The status code that MainActivity compares with ConnectionResult.SUCCESS.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    /**
     * Shows a dialog whose one button just dismisses it.
     */
    public static void showOneButtonDialog(Context context, String title, String message, String buttonText) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, null)
                .show();
    }

    public static void threadSleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            // woken early: carry on
        }
    }

    /**
     * Decodes a Base64 image; null when the text or the image cannot be decoded.
     */
    public static Bitmap base64toBitmap(String base64) {
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
