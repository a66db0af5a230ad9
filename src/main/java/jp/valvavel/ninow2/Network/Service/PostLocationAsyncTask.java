/*
 * Background task that posts one location fix to the server. The constructor stores the car and
 * driver ids and the fix values. doInBackground, which runs off the main thread, builds an
 * HttpCommand for the two ids and sends the fix through post_location_report. It ignores its URI
 * builder arguments, and it returns an empty string whatever happens inside the command.
 */
package jp.valvavel.ninow2.Network.Service;

import android.net.Uri;
import android.os.AsyncTask;

import jp.valvavel.ninow2.Network.HttpCommand;

/**
 * NiNoW g2
 * 位置情報送信用のUI非同期処理
 */

public class PostLocationAsyncTask extends AsyncTask<Uri.Builder, Void, String>
{

   private double latitude;
   private double longitude;
   private float accuracy;
   /**
    * Bearing, altitude and speed are held as double; a float passed in by the callers widens
    * without change.
    */
   private double bearing;
   private double altitude;
   private double speed;
   private String car_no;
   private String driver;

   public PostLocationAsyncTask(
           String car, String drv,
           double latitude, double longitude, float accuracy,
           double bearing, double altitude, double speed)
   {
      super();

      car_no = car;
      driver = drv;
      this.latitude = latitude;
      this.longitude = longitude;
      this.accuracy = accuracy;
      this.bearing = bearing;
      this.altitude = altitude;
      this.speed = speed;
   }

   @Override
   protected String doInBackground(Uri.Builder... args)
   {
      HttpCommand command = new HttpCommand(car_no, driver);

      command.post_location_report(
              latitude, longitude, accuracy,
              bearing, altitude, speed);

      // The empty string is the only result, and this class does not override onPostExecute.
      return "";
   }
}
