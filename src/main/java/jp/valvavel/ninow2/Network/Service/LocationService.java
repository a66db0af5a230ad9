/*
 * Background service that gets location fixes from the platform LocationManager. Each start
 * command may put the service in the foreground with a silent notification, then checks
 * permission. It then requests updates both from the best enabled provider that matches the
 * criteria and from the network provider. Each fix is filtered by age, accuracy and duplicate
 * time, then written to RunInfo and saved. It is posted to the server only when car and driver ids
 * are set. Provider status changes are written to the operation log, and onDestroy removes the
 * listener from every provider.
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
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.ActivityCompat;

import jp.valvavel.ninow2.Common.Location.LocationUtility;
import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Data.Config.AppInfo;
import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.R;

/**
 * Service LocationService
 */

public class LocationService extends Service
        implements LocationListener
{
   private LocationManager location_manager;
   private Context context;
   private AppInfo app_info = AppInfo.getInstance();
   private RunInfo run_info = RunInfo.getInstance();

   Handler mHandler = new Handler();

   private final static int LOCATION_REQUEST_CODE = GmsLocation.LOCATION_REQUEST_CODE;

   /**
    * Time in milliseconds of the last GPS fix; it starts at 0 and only GPS fixes update it.
    */
   private long last_time = 0;

   /**
    * 初期設定
    */
   @Override
    public void onCreate()
   {
      super.onCreate();
      context = getApplicationContext();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      super.onStartCommand(intent, flags, startId);

      String app_name = context.getString(R.string.app_name);

      // The manager is fetched once per service instance and reused by later start commands and
      // onDestroy.
      if (location_manager == null) {
         // GPS情報を取る
         location_manager = (LocationManager)getSystemService(LOCATION_SERVICE);
      }

      // API26より上ではフォアグランドサービスになる　通知用のポップアップを作成
      if (Build.VERSION.SDK_INT > 26) {
         // Tapping the notification launches an activity with the intent that started this
         // service, using request code 9001.
         PendingIntent contentIntent = PendingIntent.getActivity(context, 9001, intent, PendingIntent.FLAG_UPDATE_CURRENT);
         NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
         NotificationChannel channel = new NotificationChannel("default", app_name,
                 NotificationManager.IMPORTANCE_DEFAULT);

         channel.setDescription("Silent Notification");
         channel.setSound(null, null);
         channel.enableLights(false);
         channel.setLightColor(Color.BLUE);
         channel.enableVibration(false);

         if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);

            // 通知を作成
            Notification notification = new Notification.Builder(context, "default")
                    .setContentTitle(app_name)
                    .setSmallIcon(android.R.drawable.ic_dialog_map)
                    .setContentText("GPS")
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setWhen(System.currentTimeMillis())
                    .build();

            // Foreground mode is entered only when the notification manager was obtained, and only
            // above API 26.
            startForeground(1, notification);
         }
      }
      // Manifiestにパーミッションを登録し実行時に許可をチェックする
      if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
              && ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
         // 権限取得はUI側で行う
         return START_STICKY;
      }

      // 大雑把な設定
      Criteria criteria = new Criteria();
      // These criteria only guide getBestProvider's choice; the request calls below set the
      // interval and distance themselves.
      criteria.setAccuracy(Criteria.ACCURACY_FINE); // 精度:高
      criteria.setPowerRequirement(Criteria.POWER_MEDIUM); // 電池消費量:中

      // 高度、スピード、方向
      criteria.setAltitudeRequired(true);
      criteria.setSpeedRequired(false);
      criteria.setCostAllowed(true);
      criteria.setBearingRequired(true);
      criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
      criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);

      // 現在ベストなGPSプロバイダを指定
      String best_provider = location_manager.getBestProvider(criteria, true);


      // GPS情報取得の開始 (when no enabled provider meets the criteria, the network one alone)
      if (best_provider != null) {
         // getBestProvider with enabledOnly true returns null when no enabled provider fits, so
         // then only the network request is made. Updates use the interval setting in milliseconds
         // and a 10 metre minimum move.
         location_manager.requestLocationUpdates(best_provider, app_info.getGpsIntervalTime() * 1000, 10, this);
      }
      // When the best provider is itself the network one, this requests it a second time with the
      // same listener.
      location_manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, app_info.getGpsIntervalTime() * 1000, 10, this);

      // After this point the system does not recreate the service if it is killed.
      return START_NOT_STICKY;
   }


   @Override
    public void onDestroy()
   {
      super.onDestroy();

      // GPS情報取得の終了
      if (location_manager != null) {
         // Removes this listener from every provider it was registered with.
         location_manager.removeUpdates(this);
      }
   }


   @Override
    public IBinder onBind(Intent intent)
   {
      return null;
   }


   @Override
   public void onLocationChanged(Location location) {

      // 読み込み時間とGPS待機時間の大小比較を行い、GPS待機より古いものは捨てる
      if ((app_info.getGpsIntervalTime() * 1000) < LocationUtility.getLocationAge(location)) {
         // A fix older than the interval is dropped, e.g. with a 30 second interval a fix 31000 ms
         // old is discarded.
         return;
      }

      // 精度が無効な場合
      if (location.getAccuracy() <= 0.0) {
         // A zero or negative accuracy radius is treated as unknown, and the fix is dropped.
         return;
      }

      // 精度を満たしてない場合
      if (location.getAccuracy() > app_info.accuracy) {
         // A larger radius means a worse fix, e.g. 50 against a limit of 30 is dropped.
         return;
      }

      // 時刻が前回とかぶっている場合
      // 秒数が同じ場合は破棄 GPS情報の場合は除外
      if ("gps".equals(location.getProvider())) {
         // GPSの場合はsave
         last_time = LocationUtility.getTimeInMill(location);
      } else {
         // 秒単位が一緒かボーダーとの比較で捨てる
         long mill_sec = LocationUtility.getTimeInMill(location); // ミリ秒
         // Because only GPS fixes set last_time, a network fix is compared with the last GPS fix
         // and is dropped when within 1 ms of it.
         if (Math.abs(last_time - mill_sec) <= 1) {
            return;
         }
      }

      // 条件が適合した場合にのみ下記を実行する
      run_info.setLatitude(location.getLatitude());
      run_info.setLongitude(location.getLongitude());
      run_info.setAccuracy(location.getAccuracy());
      run_info.setBearing(location.getBearing());
      run_info.setAltitude(location.getAltitude());
      run_info.setSpeed(location.getSpeed());
      // Saves the new position before the post, so RunInfo is updated even when no ids are set.
      run_info.save();

      // 送信処理を行う

      String car_id = String.valueOf(app_info.getCarId());
      String driver_id = String.valueOf(app_info.getDriverId());
      // An id that prints as 0 counts as unset, and either unset id ends the method without
      // posting.
      if (car_id.equals("0") || driver_id.equals("0")) {
         return;
      }
      // Sends the values just stored in RunInfo; the empty argument array is ignored by the task.
      new PostLocationAsyncTask(
              car_id, driver_id,
              run_info.getLatitude(), run_info.getLongitude(),
              run_info.getAccuracy(), run_info.getBearing(),
              run_info.getAltitude(), run_info.getSpeed()
      ).execute(new Uri.Builder[0]);
   }


   @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
   {
      // The anonymous objects' enclosing class and method give the names for the log entry, here
      // this service and onStatusChanged.
      final String class_name = new Object() {
      }.getClass().getEnclosingClass().getName();
      final String method_name = new Object() {
      }.getClass().getEnclosingMethod().getName();

      switch (status) {
         // The available status is not logged; only the two failure states are.
         case LocationProvider.AVAILABLE:
            break;

         case LocationProvider.OUT_OF_SERVICE:
            OperationLog.getInstance().task(class_name, method_name, "[GPS]status = OUT_OF_SERVICE");
            break;

         case LocationProvider.TEMPORARILY_UNAVAILABLE:
            OperationLog.getInstance().task(class_name, method_name, "[GPS]status = TEMPORARILY_UNAVAILABLE");
            break;
      }
   }

   @Override
    public void onProviderEnabled(String provider)
   {
      final String class_name = new Object() {
      }.getClass().getEnclosingClass().getName();
      final String method_name = new Object() {
      }.getClass().getEnclosingMethod().getName();

      // Enabling and disabling are logged only; the registrations made at start are left as they
      // are.
      OperationLog.getInstance().task(class_name, method_name, "[GPS]Provider is enabled");
   }

   @Override
    public void onProviderDisabled(String provider)
   {
      final String class_name = new Object() {
      }.getClass().getEnclosingClass().getName();
      final String method_name = new Object() {
      }.getClass().getEnclosingMethod().getName();

      OperationLog.getInstance().task(class_name, method_name, "[GPS]Provider is disabled");
   }
}
