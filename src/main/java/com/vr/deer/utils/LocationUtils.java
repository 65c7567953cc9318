/*
 * Maps the device's last known GPS position to one entry of the malay_localities string array, or
 * returns null. It reverse-geocodes up to eight English addresses. It returns, lowercased, the
 * first array entry that equals an address locality once 'district' is removed.
 */
package com.vr.deer.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.vr.deer.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationUtils {

    public static String getSubAdminArea(Context context) {
        String subAdminArea = null;
        try {
            // A missing location permission ends in a caught SecurityException and a null result.
            // With no cached GPS fix, location is null and the dereference below lands in the
            // inner NullPointerException catch.
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location location = locationManager.getLastKnownLocation(
                    LocationManager.GPS_PROVIDER);
            try {
                Geocoder geocoder;
                List<Address> addresses;
                geocoder = new Geocoder(context, Locale.ENGLISH);

                // Geocoder lookups block the calling thread and can fail with IOException.
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 8);

                for (int i = 0; i < addresses.size(); i++) {
                    if (addresses.get(i).getLocality() != null) {
                        // For example, the locality 'Central District' becomes 'central'.
                        // Lowercasing both sides makes the comparison with the array
                        // case-insensitive.
                        String locality = addresses.get(i).getLocality().toLowerCase().replace("district", "").trim();
                        String malayLocalities[] = context.getResources().getStringArray(R.array.malay_localities);
                        try {
                            // findFirst().get() throws when no entry matches, and the catch then
                            // moves on to the next address.
                            subAdminArea = com.annimon.stream.Stream.of(malayLocalities).filter(candidate -> candidate.toLowerCase().equals(locality)).findFirst().get();
                        }catch (Exception e){
                            e.printStackTrace();
                            continue;
                        }
                        Log.d(" district adminarea", subAdminArea);
                        return subAdminArea.toLowerCase();
                    }

                }
            } catch (NullPointerException  | IOException  e) {
                e.printStackTrace();
            }

        } catch (SecurityException | NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }
}
