// Stand-in for Google Play services' class of this name: the Play services program on the phone
// cannot be had here. It holds only the status code that the app compares with.
package com.google.android.gms.common;

public class ConnectionResult {
    /** The status of a phone whose Play services are ready to use. */
    public static final int SUCCESS = 0;
}
