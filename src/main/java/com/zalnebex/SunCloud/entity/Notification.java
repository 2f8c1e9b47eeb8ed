/*
 * A Parcelable value object for one notification: the fields are set through setters and written
 * to a Parcel in a fixed order. The boolean is written as an int because this code writes it with
 * writeInt. The date is formatted through Case.readableDate, so a 0 date gives "" here too.
 */
package com.zalnebex.SunCloud.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A message from the lab. Text fields start as "", the date is milliseconds since the epoch with 0
 * meaning no date.
 */
public class Notification implements Parcelable {
    /**
     * The names are the JSON keys of a notification in the server's replies; the ID's key is "ID".
     */
    public enum properties {
        /**
         * ID has no entry here; the ID is passed to the constructor and has no setter.
         */
        Subject,
        Message,
        FullMessage,
        CaseID,
        Date,
        IsRead
    }

    private String id;
    private String subject = "";
    private String message = "";
    private String fullMessage = "";
    private String caseID = "";
    private long date = 0;
    /**
     * Starts unread until setIsRead is called.
     */
    private boolean isRead = false;

    public Notification(String id) {
        this.id = id;
    }

    /**
     * Reads in the same order writeToParcel writes; isRead comes back true for any nonzero int,
     * and writeToParcel only ever writes 1 or 0.
     */
    private Notification(Parcel in) {
        id = in.readString();
        subject = in.readString();
        message = in.readString();
        fullMessage = in.readString();
        caseID = in.readString();
        date = in.readLong();
        isRead = in.readInt() != 0;
    }

    public String getID() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFullMessage() {
        return fullMessage;
    }

    public void setFullMessage(String fullMessage) {
        this.fullMessage = fullMessage;
    }

    public String getCaseID() {
        return caseID;
    }

    public void setCaseID(String caseID) {
        this.caseID = caseID;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public String getReadableDateWithFullFormat(Context context, boolean showTime) {
        // Uses Case's package-private formatter, so both entities show dates the same way.
        return Case.readableDate(context, date, showTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(subject);
        dest.writeString(message);
        dest.writeString(fullMessage);
        dest.writeString(caseID);
        dest.writeLong(date);
        // Written as 1 for read and 0 for unread, to match the readInt() != 0 in the Parcel
        // constructor.
        dest.writeInt(isRead ? 1 : 0);
    }

    public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel in) {
            return new Notification(in);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };
}
