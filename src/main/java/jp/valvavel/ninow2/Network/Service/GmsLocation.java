/*
 * Wraps the fused location provider client for one listener. startLocationUpdates first checks
 * location permission and then whether the GPS provider is on, and only then registers this object
 * as the location callback. Each result the client delivers is passed straight to the listener
 * given at construction. stopLocationUpdates unregisters the same callback, so calls must pair on
 * one instance.
 */
package jp.valvavel.ninow2.Network.Service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import jp.valvavel.ninow2.Data.Config.AppInfo;

import timber.log.Timber;

public class GmsLocation extends LocationCallback {

    /**
     * Shared with both services, which also use it as their request code.
     */
    public final static int LOCATION_REQUEST_CODE = 90001;

    private Context context;
    private OnLocationResultListener listener;

    private FusedLocationProviderClient client;
    private AppInfo app_info = AppInfo.getInstance();

    public GmsLocation(Context ctx, OnLocationResultListener li) {

        context = ctx;
        listener = li;

        client = LocationServices.getFusedLocationProviderClient(context);
    }

    public interface OnLocationResultListener {
        public void onLocationResult(LocationResult locationResult);
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {

        super.onLocationResult(locationResult);

        listener.onLocationResult(locationResult);
    }

    @SuppressLint("RestrictedApi")
    public void startLocationUpdates() {

        // パーミッションを調べる　なければ許可を求める

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Timber.d("[GmsLocationService]Permission required.");
            // The context must be an Activity here, or the cast fails. Only fine location is
            // requested, and nothing is registered, so the caller has to call start again once
            // permission is granted.
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
            return;
        }

        // When the GPS provider is off, the method returns without registering and without
        // reporting anything.
        if (!isGPSEnabled()) {
            return;
        }

        LocationRequest request = LocationRequest.create();
        // The interval setting is in seconds and is turned into milliseconds, e.g. 30 becomes
        // 30000.
        request.setInterval(app_info.getGpsIntervalTime() * 1000); // updateInterval: long
        // 他のアプリからの位置リクエストに間隔更新
        request.setFastestInterval(5 * 1000);
        // 移動しないと拾わない（数値以上動いたときのみ）
        request.setSmallestDisplacement(10);

        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        client.requestLocationUpdates(request, this, null);
    }


    public void stopLocationUpdates() {

        // Removes this callback from the client, ending delivery to the listener.
        client.removeLocationUpdates(this);
    }

    /**
     * GPSが有効か
     * @return boolean
     */
    private Boolean isGPSEnabled() {
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts, so a device with network location alone reports false.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

}
