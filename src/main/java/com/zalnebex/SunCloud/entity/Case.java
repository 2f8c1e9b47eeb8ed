/*
 * A Parcelable value object: the server's fields are set through setters, and the object crosses
 * Intents by writing them to a Parcel in a fixed order. readableDate formats a date for display
 * and is shared with Notification.
 */
package com.zalnebex.SunCloud.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

/**
 * A lab case as the server sends it. Text fields start as "", dates are milliseconds since the
 * epoch with 0 meaning no date.
 */
public class Case implements Parcelable {
    /**
     * The names are the JSON keys of a case in the server's replies.
     */
    public enum properties {
        CaseID,
        CaseNumber,
        Status,
        PatientFirst,
        PatientLast,
        DateIn,
        ShipDate
    }

    /**
     * Set only by a constructor and has no setter, so a case keeps its ID; unlike the other fields
     * it has no "" default.
     */
    private String caseID;
    private String caseNumber = "";
    private String status = "";
    private String patientFirst = "";
    private String patientLast = "";
    private long dateIn = 0;
    private long shipDate = 0;

    public Case(String caseID) {
        this.caseID = caseID;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a new field must be added
     * at the same position in both, or later values are read into the wrong fields.
     */
    private Case(Parcel in) {
        caseID = in.readString();
        caseNumber = in.readString();
        status = in.readString();
        patientFirst = in.readString();
        patientLast = in.readString();
        dateIn = in.readLong();
        shipDate = in.readLong();
    }

    public String getCaseID() {
        return caseID;
    }

    public String getCaseNumber() {
        return caseNumber;
    }

    public void setCaseNumber(String caseNumber) {
        this.caseNumber = caseNumber;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPatientFirst() {
        return patientFirst;
    }

    public void setPatientFirst(String patientFirst) {
        this.patientFirst = patientFirst;
    }

    public String getPatientLast() {
        return patientLast;
    }

    public void setPatientLast(String patientLast) {
        this.patientLast = patientLast;
    }

    public long getDateIn() {
        return dateIn;
    }

    public void setDateIn(long dateIn) {
        this.dateIn = dateIn;
    }

    public long getShipDate() {
        return shipDate;
    }

    public void setShipDate(long shipDate) {
        this.shipDate = shipDate;
    }

    public String getReadableDateInWithFullFormat(Context context, boolean showTime) {
        return readableDate(context, dateIn, showTime);
    }

    public String getReadableShipDateWithFullFormat(Context context, boolean showTime) {
        return readableDate(context, shipDate, showTime);
    }

    /**
     * Weekday, date and year, plus the time of day when showTime is true; "" for no date (0).
     */
    static String readableDate(Context context, long date, boolean showTime) {
        // 0 stands for no date, so for example a case with shipDate 0 shows an empty ship date in
        // the list instead of a date at the epoch.
        if (date == 0) {
            return "";
        }

        int flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
        if (showTime) {
            flags |= DateUtils.FORMAT_SHOW_TIME;
        }
        return DateUtils.formatDateTime(context, date, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(caseID);
        dest.writeString(caseNumber);
        dest.writeString(status);
        dest.writeString(patientFirst);
        dest.writeString(patientLast);
        dest.writeLong(dateIn);
        dest.writeLong(shipDate);
    }

    /**
     * Android uses this field to rebuild a Case from a Parcel; it must be public, static and named
     * CREATOR.
     */
    public static final Parcelable.Creator<Case> CREATOR = new Parcelable.Creator<Case>() {
        @Override
        public Case createFromParcel(Parcel in) {
            return new Case(in);
        }

        @Override
        public Case[] newArray(int size) {
            return new Case[size];
        }
    };
}
