/*
 * Wraps the GPS location provider as one shared listener that can be started and stopped.
 * setRunning registers this object with the LocationManager or removes it. Each fix it receives
 * goes to Updater, which queues the screen and alarm work on the application's handler. The
 * minimum interval and distance are read only when updates are registered, so setPrecision
 * restarts a running registration to apply new values.
 */
package mobi.norbeno;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Turns on/off the GPS.
 * 
 */
public class Locator implements LocationListener {
    private static Locator locator = null;

    /**
     * Comes from the Paranoid application, so the Application must exist before getInstance is
     * first called.
     */
    private LocationManager locationManager;

    private boolean running = false;

    /**
     * Minimum time between GPS updates in milliseconds, passed as-is to requestLocationUpdates.
     */
    private long minTime = 750;

    /**
     * Zero metres lets updates arrive on time alone, however little the device moves.
     */
    private float minDistance = 0;

    private Locator() {
        this.locationManager = (LocationManager) Paranoid.getInstance().getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized Locator getInstance() {
        if (Locator.locator == null) {
            Locator.locator = new Locator();
        }
        return Locator.locator;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void onLocationChanged(Location location) {
        Updater.update(location);
    }

    public Location getLastKnownLocation() {
        return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public void setPrecision(long minTime, int minDistance) {
        if (!isRunning()) {
            this.minTime = minTime;
            this.minDistance = minDistance;
        } else if ((minTime != this.minTime) || (minDistance != this.minDistance)) {
            // Stops and re-registers under the same lock as setRunning, so no other setRunning
            // call can register with half-updated values.
            synchronized (this) {
                setRunning(false);
                this.minTime = minTime;
                this.minDistance = minDistance;
                setRunning(true);
            }
        }
    }

    public synchronized void setRunning(boolean running) {
        if (this.running != running) {
            if (running) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, this);
            } else {
                locationManager.removeUpdates(this);
            }
            this.running = running;
        }
    }

    public void toggle() {
        setRunning(!running);
    }
}
