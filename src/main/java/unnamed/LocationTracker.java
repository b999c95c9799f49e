/*
 * Listens for location fixes and copies each one into its own lastLocation field and into the
 * static AlrafenApplication.lastLocation, where other code can read the newest fix.
 * startLocationUpdates must run first to register this listener with the LocationManager.
 * stopLocationUpdates then unregisters it from every provider it was added to.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.alrafen.alrafen.layout.AlrafenApplication;

/**
 * LocationListener that requests updates from the GPS and network providers and publishes each fix
 * to AlrafenApplication.lastLocation.
 */
public class LocationTracker implements LocationListener
{
    public Context context;
    public LocationManager locationManager;
    /**
     * Null until the first fix arrives.
     */
    public Location lastLocation;

    public LocationTracker(Context context)
    {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void startLocationUpdates()
    {
        try
        {
            // Each provider is asked only if its permission is granted, and for a fix at most
            // every 5000 ms and every 10 m of movement.
            if(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, this);

            if(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, this);
        }
        catch(Exception ex)
        {
            // If a request to a named provider throws, for instance because that provider does not
            // exist on the device, the best enabled provider for fine accuracy is used instead,
            // with 0 ms and 0 m so that every fix is delivered.
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            String providerName = locationManager.getBestProvider(criteria, true);
            // With no provider enabled there is none to ask.
            if(providerName == null)
                return;

            if(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                locationManager.requestLocationUpdates(providerName, 0, 0, this);

            if(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                locationManager.requestLocationUpdates(providerName, 0, 0, this);
        }
    }

    /**
     * Ends the updates that startLocationUpdates asked for; the post screen, from which the
     * camera and place screens open, calls it when it is destroyed.
     */
    public void stopLocationUpdates()
    {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location)
    {
        lastLocation = location;
        // Every fix overwrites the static copy, whichever provider sends it.
        AlrafenApplication.lastLocation = lastLocation;
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }
}
