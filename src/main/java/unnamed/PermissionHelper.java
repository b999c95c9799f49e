/*
 * Checks the location and camera permissions and asks for the camera one. The constructor casts
 * its context to Activity, so it must be given an Activity or it throws ClassCastException.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {

    Context context;
    Activity activity;

    public PermissionHelper(Context context) {
        this.context = context;
        activity = (Activity) context;
    }

    public boolean hasLocationPermission() {
        // True only when both fine and coarse location are granted.
        return (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    public boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestCameraPermission()
    {
        // Request code 0 identifies this answer in the activity's onRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 0);
    }
}
