/*
 * Turns each incoming GCM message with a subject or message into a system notification whose tap
 * opens MainActivity on the messages view. After posting, it sets ShareManager flags for which
 * screens need refreshing and whether the messages badge should show. It then sends a local
 * broadcast so that a resumed MainActivity updates its badge at once.
 */
package com.zalnebex.SunCloud;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService {
    private static final String TAG = "MyGcmListenerService";

    /**
     * Notification IDs and request codes cycle from 0 to 9, so at most ten of these notifications
     * stay posted and the eleventh replaces the first. The static counter is shared by every
     * instance.
     */
    private static final int maxNotifyNumber = 10;
    private static int notifyNumber = 0;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        sendNotification(data);
    }

    private void sendNotification(Bundle data) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("KEY_SHOW_MESSAGES_VIEW", true);
        // Using the slot number as request code gives each of the ten slots its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes the extras when a slot is reused.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notifyNumber /* request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String title = data.getString("subject");
        String message = data.getString("message");
        if (title == null) {
            title = "";
        }
        if (message == null) {
            message = "";
        }

        // A message with neither subject nor message is dropped: no notification, no flags and no
        // broadcast.
        if (title.length() == 0 && message.length() == 0) {
            return;
        }

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_notification)
                .setColor(Color.rgb(238, 45, 36))
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notifyNumber, notificationBuilder.build());

        // Example: after the notification with ID 9 the counter wraps back to 0.
        notifyNumber++;
        if (notifyNumber >= maxNotifyNumber) {
            notifyNumber = 0;
        }

        /* Set the flag for the messages view to refresh */
        ShareManager.getInstance().needRefreshMessages = true;

        // Subjects are compared ignoring case. The three listed subjects need no refresh of cases
        // or case detail, and leave a refresh that an earlier message asked for pending.
        if (!title.equalsIgnoreCase("Case Shipped") && !title.equalsIgnoreCase("Case Ready for Pickup") && !title.equalsIgnoreCase("Case Address Changed")) {
            ShareManager.getInstance().needRefreshCases = true;
            ShareManager.getInstance().needRefreshCaseDetail = true;
        }

        // The badge is requested unless the messages view is current, since that view already
        // shows the new message.
        ShareManager.getInstance().needShowMessagesBadge = ShareManager.getInstance().currentViewHierarchy != MainActivity.ViewHierarchy.Messages; // no need to show the messages badge when the messages view is showing

        // The action matches the filter MainActivity registers in onResume; the message data is
        // copied into the broadcast.
        Intent notificationEventIntent = new Intent("KEY_PUSH_NOTIFICATION_EVENT");
        notificationEventIntent.putExtras(data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(notificationEventIntent);
    }
}
