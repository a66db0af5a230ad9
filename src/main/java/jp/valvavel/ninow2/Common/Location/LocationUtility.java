/*
 * Smooths a stream of Android location fixes through one shared KalmanLatLon and decides for each
 * fix whether to accept it. It also converts a fix's elapsed-realtime nanoseconds into
 * milliseconds. Because the filter is static, every caller feeds the same track, and the order of
 * calls shapes the estimate.
 */
package jp.valvavel.ninow2.Common.Location;

import android.location.Location;
import android.os.SystemClock;

public class LocationUtility {

    public static final float MIN_DELTA_IN_METERS = 60;
    public static final int MAX_REJECT_COUNT = 3;
    /**
     * Nanoseconds per millisecond, so 2,500,000,000 ns divides to 2500 ms.
     */
    public static final int NSEC = 1000000;

    /** One filter for the whole track, so each fix is weighed against the ones before it. */
    private static KalmanLatLon kalman;

    public static long getLocationAge(Location location){
        long sys = SystemClock.elapsedRealtimeNanos() / NSEC;
        long loc = location.getElapsedRealtimeNanos() / NSEC;
        return sys - loc;
    }
    public static long getTimeInMill(Location location){
        return location.getElapsedRealtimeNanos() / NSEC;
    }

    public static boolean kalmanFilter(Location location){
        //まずはタイムスタンプを取り出す
        long timeStamp = location.getElapsedRealtimeNanos() / NSEC;
        float sp = location.getSpeed();
        // The speed becomes the process noise on every call. A zero would stop the variance
        // growing between fixes, so later fixes would barely move the estimate.
        float speed = sp == 0.0f ? 3.0f : location.getSpeed(); //速度0のときは3にする

        //クラス初期化
        if (kalman == null) kalman = new KalmanLatLon(speed);
        kalman.Process(location.getLatitude(),
                location.getLongitude(),
                location.getAccuracy(), timeStamp, speed);

        //カルマンフィルター後のトラッキング位置
        double lat = kalman.getLat();
        double lng = kalman.getLon();

        //カルマンフィルター処理後の位置と元位置との距離を計算
        Location future = new Location("");
        future.setLatitude(lat);
        future.setLongitude(lng);
        float dst = future.distanceTo(location);
        // The fix has already been blended into the filter before this check. A fix more than 60 m
        // from the new estimate is rejected, and on the fourth rejection in a row the count wraps
        // back to 0.
        if (dst > MIN_DELTA_IN_METERS){
            kalman.setConsecutiveRejectCount(kalman.getConsecutiveRejectCount() + 1);
            if (kalman.getConsecutiveRejectCount() > MAX_REJECT_COUNT) {
                kalman.setConsecutiveRejectCount(0);
            }
            return false;
        }
        kalman.setConsecutiveRejectCount(0);
        return true;
    }
}
