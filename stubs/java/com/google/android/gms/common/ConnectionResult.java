// Stand-in for Play services' ConnectionResult (not served here): the result code that
// GoogleApiAvailability answers with.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
