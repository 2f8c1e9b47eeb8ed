/*
 * Carries the logged-in customer's fields between screens as a Parcelable. LoginActivity fills it
 * from the Login reply and puts it into MainActivity's Intent. It travels in a Parcel, field by
 * field, in a fixed order. Only the ID is set through the constructor, and every other field
 * through a setter.
 */
package com.zalnebex.SunCloud.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The logged-in customer, filled from the Login reply. Text fields start as "".
 */
public class Customer implements Parcelable {
    /**
     * The names are the JSON keys of a customer in the server's replies and requests.
     */
    public enum properties {
        CustomerID,
        FirstName,
        LastName,
        PracticeName,
        AccountNumber
    }

    /**
     * Fixed by the constructor with no setter; may be "" when the reply had no CustomerID.
     */
    private String customerID;
    private String firstName = "";
    private String lastName = "";
    private String practiceName = "";
    private String accountNumber = "";

    public Customer(String customerID) {
        this.customerID = customerID;
    }

    /**
     * Must read in the same order writeToParcel writes; swapping two reads would silently swap the
     * two strings.
     */
    private Customer(Parcel in) {
        customerID = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        practiceName = in.readString();
        accountNumber = in.readString();
    }

    public String getCustomerID() {
        return customerID;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPracticeName() {
        return practiceName;
    }

    public void setPracticeName(String practiceName) {
        this.practiceName = practiceName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(customerID);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(practiceName);
        dest.writeString(accountNumber);
    }

    /**
     * Rebuilds the customer when it is read back from an Intent extra such as LoginActivity's
     * "KEY_CUSTOMER".
     */
    public static final Parcelable.Creator<Customer> CREATOR = new Parcelable.Creator<Customer>() {
        @Override
        public Customer createFromParcel(Parcel in) {
            return new Customer(in);
        }

        @Override
        public Customer[] newArray(int size) {
            return new Customer[size];
        }
    };
}
