package jp.valvavel.ninow2.Common.Location;

/**
 * One-dimensional Kalman filter over lat/lng that shares a single scalar variance. The variance is
 * in metres squared, while lat/lng are in degrees.
 */
public class KalmanLatLon {
    /**
     * This floor keeps accuracy squared at 1 or more, so the gain's denominator is never zero.
     */
    private final float MIN_ACCURACY = 1;

    private float q_metres_per_second;
    private long timestamp_milliseconds;
    private double lat;
    private double lng;
    /**
     * Set to -1 by the constructor and stays negative until setState or Process runs.
     */
    private float variance; // P matrix.  Negative means object uninitialised.  NB: units irrelevant, as long as same units used throughout

    public int consecutive_reject_count;

    public KalmanLatLon(float Q_metres_per_second) {
        q_metres_per_second = Q_metres_per_second;
        variance = -1;
        consecutive_reject_count = 0;
    }

    public long getTimeStamp() { return timestamp_milliseconds; }
    public double getLat() { return lat; }
    public double getLon() { return lng; }
    /**
     * Before initialisation, the variance is -1, so this returns NaN.
     */
    public float getAccuracy() { return (float)Math.sqrt(variance); }

    /**
     * Accuracy is one standard deviation in metres. It is squared into variance, e.g. 5 m gives
     * 25.
     */
    public void setState(double lat, double lng, float accuracy, long timeStamp_milliseconds) {
        this.lat=lat; this.lng=lng; variance = accuracy*accuracy; this.timestamp_milliseconds=timeStamp_milliseconds;
    }

    /// <summary>
    /// Kalman filter processing for lattitude and longitude
    /// </summary>
    /// <param name="lat_measurement">new measurement of lattidude</param>
    /// <param name="lng_measurement">new measurement of longitude</param>
    /// <param name="accuracy">measurement of 1 standard deviation error in metres</param>
    /// <param name="timestamp_milliseconds">time of measurement</param>
    /// <param name="q_metres_per_second">process noise in metres per second</param>
    public void Process(double lat_measurement, double lng_measurement, float accuracy, long timestamp_milliseconds, float q_metres_per_second) {
        // The value passed here replaces the constructor's Q for this and later calls.
        this.q_metres_per_second = q_metres_per_second;
        if (accuracy < MIN_ACCURACY) accuracy = MIN_ACCURACY;
        if (variance < 0) {
            // if variance < 0, object is unitialised, so initialise with current values
            this.timestamp_milliseconds = timestamp_milliseconds;
            lat = lat_measurement;
            lng = lng_measurement;
            variance = accuracy*accuracy;
        } else {
            // else apply Kalman filter methodology

            long TimeInc_milliseconds = timestamp_milliseconds - this.timestamp_milliseconds;
            // A zero or negative time step adds no uncertainty and leaves the stored timestamp
            // unchanged.
            if (TimeInc_milliseconds > 0) {
                // time has moved on, so the uncertainty in the current position increases
                variance += TimeInc_milliseconds * q_metres_per_second * q_metres_per_second / 1000;
                this.timestamp_milliseconds = timestamp_milliseconds;
                // TO DO: USE VELOCITY INFORMATION HERE TO GET A BETTER ESTIMATE OF CURRENT POSITION
            }

            // Kalman gain matrix K = Covarariance * Inverse(Covariance + MeasurementVariance)
            // NB: because K is dimensionless, it doesn't matter that variance has different units
            // to lat and lng
            float K = variance / (variance + accuracy * accuracy);
            // apply K
            lat += (lat_measurement - lat) * K;
            lng += (lng_measurement - lng) * K;
            // new Covarariance  matrix is (IdentityMatrix - K) * Covarariance
            variance = (1 - K) * variance;
        }
    }

    public int getConsecutiveRejectCount() { return consecutive_reject_count; }

    public void setConsecutiveRejectCount(int consecutive_reject_count) {
        this.consecutive_reject_count = consecutive_reject_count;
    }
}
