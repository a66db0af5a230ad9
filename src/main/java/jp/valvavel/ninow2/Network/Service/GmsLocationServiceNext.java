/*
 * Background service that gets location fixes through GmsLocation and feeds them to the rest of
 * the app. A start command may put the service in the foreground with a silent notification, then
 * checks permission and registers for updates. The is_start flag makes repeated starts no-ops.
 * Each fix is filtered by age, accuracy and timestamp, then reverse-geocoded and written into the
 * shared RunInfo. It is posted to the server only when both car and driver ids are set. When
 * RunInfo has no current date, updates stop and is_start is cleared so that a later start can
 * register again.
 */
package jp.valvavel.ninow2.Network.Service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.LocationResult;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import jp.valvavel.ninow2.Common.Location.LocationUtility;
import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Data.Config.AppInfo;
import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.R;

/**
 * Googleの位置情報クライアント
 */

public class GmsLocationServiceNext extends Service
        implements GmsLocation.OnLocationResultListener
{
   private final String TAG = "[GmsLocationService]";

   private static final int SLEEP_MIL_SEC = 5 * 1000;
   private static final int LOCATION_REQUEST_CODE = GmsLocation.LOCATION_REQUEST_CODE;
   private GmsLocation location_manager;

   private Context context;
   private AppInfo app_info = AppInfo.getInstance();
   private RunInfo run_info = RunInfo.getInstance();
   /**
    * True from an accepted start until a permission failure or the current-date stop clears it.
    */
   private boolean is_start;

   @Override
   public void onCreate() {
      super.onCreate();

      context = getApplicationContext();
      is_start = false;
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      if (location_manager != null) {
         location_manager.stopLocationUpdates();
      }
   }


   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {

      String app_name = context.getString(R.string.app_name);

      // A repeated start keeps the running registration and creates no second GmsLocation.
      if (is_start) {
         // サービス実行中の2重処理を回避する
         return Service.START_STICKY;
      }
      is_start = true;

      // API26より上ではフォアグランドサービスになる
      if (Build.VERSION.SDK_INT > 26) {
         // The notification's tap action launches an activity with the same intent that started
         // this service.
         PendingIntent contentIntent = PendingIntent.getActivity(context, LOCATION_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
         NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
         NotificationChannel channel = new NotificationChannel("default", app_name,
                 NotificationManager.IMPORTANCE_DEFAULT);

         channel.setDescription("Silent Notification");
         // The channel makes no sound and shows no lights or vibration, so the light colour has no
         // visible effect.
         channel.setSound(null, null);
         channel.enableLights(false);
         channel.setLightColor(Color.BLUE);
         channel.enableVibration(false);

         if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
            Notification notification = new Notification.Builder(context, "default")
                    .setContentTitle(app_name)
                    .setSmallIcon(android.R.drawable.ic_dialog_map)
                    .setContentText("GPS")
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setWhen(System.currentTimeMillis())
                    .build();

            // Foreground mode is entered only when the notification manager was obtained.
            startForeground(1, notification);
         }
      }

      // パーミッションがあるかをチェック
      if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
              && ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
         // 権限取得はUI側で行う
         // A later start command, once permitted, registers the updates.
         is_start = false;
         // Clearing is_start lets the next start command run the full setup again once permission
         // exists.
         return START_STICKY;
      }


      // Reached only when fine or coarse permission is granted.
      location_manager = new GmsLocation(context, this);
      // Each accepted start builds a new GmsLocation, which onDestroy and the current-date stop
      // use to unregister.
      location_manager.startLocationUpdates();

      // After this point the system does not recreate the service if it is killed.
      return START_NOT_STICKY;
   }

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   @Override
   public void onLocationResult(LocationResult locationResult) {

      // locationから取得して値をrun_infoのデータにセットする
      final Location lastlocation = locationResult.getLastLocation();

      // 読み込み時間とGPS待機時間の大小比較を行い、GPS待機より古いものは捨てる
      if ((app_info.getGpsIntervalTime() * 1000) < LocationUtility.getLocationAge(lastlocation)) { return; }

      // 精度が無効な場合
      if (lastlocation.getAccuracy() <= 0.0) { return; }

      // 精度を満たしてない場合
      if (lastlocation.getAccuracy() > app_info.accuracy) { return; }

      // Starts from the stored time, so a non-GPS fix can be compared with the last fix that was
      // saved.
      long last_time = run_info.getLastTime();
      if ("gps".equals(lastlocation.getProvider())) {
         // GPSの場合はsave
         last_time = LocationUtility.getTimeInMill(lastlocation);
      } else {
         // 秒単位が一緒かボーダーとの比較で捨てる
         long mill_sec = LocationUtility.getTimeInMill(lastlocation); // ミリ秒
         // A non-GPS fix within 1 ms of the stored time is dropped, e.g. stored 1000 and fix 1001
         // is dropped while 1002 is kept. GPS fixes skip this check and always replace the time.
         if (Math.abs(last_time - mill_sec) <= 1) { return; }
      }

      List<Address> addresses = null;
      // Asks the geocoder for at most one address near the fix, using the device's default locale.
      Geocoder geocoder = new Geocoder(this, Locale.getDefault());
      try {
         addresses = geocoder.getFromLocation(
                 lastlocation.getLatitude(),
                 lastlocation.getLongitude(),
                 1);
      } catch (IOException e) {
         // On an IOException, addresses stays null and the raw fix coordinates are used below.
         OperationLog.getInstance().exception(e);
      }
      if (addresses == null || addresses.size() == 0) {
         run_info.setLatitude(lastlocation.getLatitude());
         run_info.setLongitude(lastlocation.getLongitude());
      } else {
         // When an address is found, its coordinates replace the fix's own latitude and longitude.
         Address address = addresses.get(0);
         run_info.setLatitude(address.getLatitude());
         run_info.setLongitude(address.getLongitude());
      }

      run_info.setAccuracy(lastlocation.getAccuracy());
      run_info.setAltitude(lastlocation.getAltitude());
      run_info.setBearing(lastlocation.getBearing());
      run_info.setSpeed(lastlocation.getSpeed());
      // Only the in-memory RunInfo is updated here; nothing in this method calls save.
      run_info.setLastTime(last_time);

      // 送信処理を行う

      String car_id = String.valueOf(app_info.getCarId());
      String driver_id = String.valueOf(app_info.getDriverId());
      // An id that prints as 0 counts as unset, and either unset id skips the post; the fix is
      // still kept in RunInfo.
      if (!car_id.equals("0") && !driver_id.equals("0")) {
         // Runs the HTTP post off the main thread; the empty argument array is ignored by the
         // task.
         new PostLocationAsyncTask(
                 car_id, driver_id,
                 run_info.getLatitude(), run_info.getLongitude(),
                 run_info.getAccuracy(), run_info.getBearing(),
                 run_info.getAltitude(), run_info.getSpeed()
         ).execute(new Uri.Builder[0]);
      }

      if ("".equals(run_info.getCurrentDate())) {
         // 現在日付が未設定ならここでロケーションを止める
         location_manager.stopLocationUpdates();
         // Removing the foreground notification together with the updates leaves the service idle
         // until the next start.
         stopForeground(true);
         is_start = false;
         return;
      }
   }
}
