/*
 * Gets one device position for a named JavaScript return function. getLocation first asks for fine
 * and coarse location permission. In the permission callback it picks a provider and requests a
 * single update. Every outcome ends in sendLocationResult, which passes either
 * "latitude:longitude" or "FAIL" to callJSReturnFunction.
 */
package net.alrato.omnisinterface.omdevice

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import net.alrato.omnisinterface.OmnisInterface
import net.alrato.omnisinterface.ResourceRelay

object OMLocation
{
    @SuppressLint("MissingPermission")
    fun getLocation(omnisInterface: OmnisInterface,  returnFunction: String)
    {
        var curActivity = omnisInterface.activityContext;
        OMPermissions.checkAndRequestPermissions(
                1,  curActivity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,  Manifest.permission.ACCESS_COARSE_LOCATION),
                ResourceRelay.getString(curActivity, "permission_location",  "Location information is required for this functionality")
        ) {
            perms: Map<String, Boolean> ->
            var preferGPS = perms[Manifest.permission.ACCESS_FINE_LOCATION] == true;
            if(preferGPS || (perms[Manifest.permission.ACCESS_COARSE_LOCATION] == true))
            {
                val locationManager = curActivity.getSystemService(Context.LOCATION_SERVICE) as LocationManager;
                var provider : String? = null;
                val priorityProvider = if(preferGPS)  LocationManager.GPS_PROVIDER  else LocationManager.NETWORK_PROVIDER;
                val alternateProvider = if(preferGPS)  LocationManager.NETWORK_PROVIDER  else LocationManager.GPS_PROVIDER;
                // Falls back to the other provider when the preferred one is disabled. For
                // example, with coarse permission only, network off and GPS on, GPS is chosen.
                if(locationManager.isProviderEnabled(priorityProvider))  provider = priorityProvider;
                else if(locationManager.isProviderEnabled(alternateProvider))  provider = alternateProvider;
                if(provider != null)
                {
                    val locListener = object : LocationListener {
                        override fun onLocationChanged(location: Location)
                        { sendLocationResult(location, omnisInterface, returnFunction); }
                        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
                        override fun onProviderEnabled(provider: String) {}
                        override fun onProviderDisabled(provider: String) {}
                    };
                    // A null Looper delivers the single callback on the calling thread's Looper.
                    // The listener forwards the fix and ignores status events.
                    locationManager.requestSingleUpdate(provider, locListener, null)
                }
                else
                {
                    // No provider is enabled, so the caller gets the failure result at once.
                    sendLocationResult(null, omnisInterface, returnFunction);
                }
            }
            else
            {
                // Neither location permission was granted.
                sendLocationResult(null, omnisInterface, returnFunction);
            }
        }
    }

    private fun sendLocationResult(location: Location?, omnisInterface: OmnisInterface, returnFunction: String)
    {
        val locationError = "FAIL";
        // A fix at 51.5, -0.12 gives "51.5:-0.12".
        val latLong = if(location == null)  locationError  else location.latitude.toString()+":"+location.longitude;
        omnisInterface.callJSReturnFunction(latLong,  returnFunction);
    }
}
