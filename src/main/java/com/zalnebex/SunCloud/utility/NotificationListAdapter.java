/*
 * Binds notifications to rows inflated from notification_list_item. It reuses a row the list hands
 * back and fills its three text views from the notification at that position.
 */
package com.zalnebex.SunCloud.utility;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalnebex.SunCloud.R;
import com.zalnebex.SunCloud.entity.Notification;

import java.util.ArrayList;

/**
 * One row per message: subject, message and date; an unread message has a bold subject. The
 * adapter shows the caller's list itself, so changes to it appear on notifyDataSetChanged.
 */
public class NotificationListAdapter extends ArrayAdapter<Notification> {
    public NotificationListAdapter(Context context, ArrayList<Notification> notifications) {
        super(context, 0, notifications);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // Passing the parent with false gives the row the parent's layout params without
            // attaching it; the list attaches the row itself.
            row = LayoutInflater.from(getContext()).inflate(R.layout.notification_list_item, parent, false);
        }

        // Reads the caller's list at this position, so an edit made before notifyDataSetChanged
        // shows here.
        Notification notification = getItem(position);
        TextView subjectTextView = (TextView) row.findViewById(R.id.notification_item_subject_text_view);
        subjectTextView.setText(notification.getSubject());
        // The style is set both ways because a reused row may still be bold from an unread
        // message.
        subjectTextView.setTypeface(Typeface.DEFAULT, notification.isRead() ? Typeface.NORMAL : Typeface.BOLD);
        ((TextView) row.findViewById(R.id.notification_item_message_text_view)).setText(notification.getMessage());
        ((TextView) row.findViewById(R.id.notification_item_date_text_view)).setText(
                notification.getReadableDateWithFullFormat(getContext(), false));

        return row;
    }
}
