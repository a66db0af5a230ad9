/*
 * Runs a camera preview that feeds frames to an ML Kit barcode processor, with a touch-driven
 * torch toggle and a front/back camera switch. onCreate checks the camera permission, builds the
 * CameraSource and starts a 100 ms timer; onResume starts the preview, onPause stops it, and
 * onDestroy cancels the timer and releases the camera. The timer task closes the activity once the
 * shared StatusInfo and RunInfo singletons show screen PAGENO_F02B is current and a change has
 * been flagged.
 */
package jp.valvavel.ninow2.Pages;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.mlkit.vision.barcode.ZoomSuggestionOptions;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Common.ScreenCode;
import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.Data.Config.StatusInfo;
import jp.valvavel.ninow2.Mlkit.common.BarcodeScannerProcessor;
import jp.valvavel.ninow2.Mlkit.common.CameraSource;
import jp.valvavel.ninow2.Mlkit.common.CameraSourcePreview;
import jp.valvavel.ninow2.Mlkit.common.GraphicOverlay;
import jp.valvavel.ninow2.R;

/** Activity showing a live camera feed for barcode detection. */
public final class LivePreviewActivity extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback,
        AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener {

	private static final String TAG = "LivePreviewActivity";

	/**
	 * Stays null until createCameraSource runs and is reset to null when starting the preview
	 * fails; the torch toggle and facing switch check it before use.
	 */
	private CameraSource cameraSource = null;
	private CameraSourcePreview preview;
	private GraphicOverlay graphicOverlay;
	/**
	 * Only BARCODE_DETECTION attaches a processor in createCameraSource; any other model name
	 * leaves the source unchanged.
	 */
	private String selectedModel = BARCODE_DETECTION;
	private boolean is_torch = false;

	private RunInfo run_info = RunInfo.getInstance();
	private StatusInfo status_info = StatusInfo.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String fullpath = null;
		String methodName = null;

		fullpath = new Object(){}.getClass().getEnclosingClass().getName();
		methodName = new Object(){}.getClass().getEnclosingMethod().getName();
		setContentView(R.layout.activity_live_preview);
		preview = findViewById(R.id.preview_view);
		if (preview == null) {
			OperationLog.getInstance().task(fullpath, methodName, "Preview is null");
		}
		graphicOverlay = findViewById(R.id.graphic_overlay);
		if (graphicOverlay == null) {
			OperationLog.getInstance().task(fullpath, methodName, "graphicOverlay is null");
		}
		ToggleButton facingSwitch = findViewById(R.id.facing_switch);
		facingSwitch.setOnCheckedChangeListener(this);
		if (Camera.getNumberOfCameras() == 1) {
			// If there's no ex front facing camera
			// don't show the facing switch button.
			facingSwitch.setVisibility(View.GONE);
		}

		// allPermissionsGranted also fires the permission request; if CAMERA is not yet granted
		// the activity shows a toast and finishes without waiting for the user's answer.
		if (allPermissionsGranted()) {
			createCameraSource(selectedModel);
			timer = new Timer();
			timer_task = new ExitTimerTask();
			// No initial delay, then ExitTimerTask checks the exit condition every 100 ms on the
			// Timer's background thread.
			timer.schedule(timer_task,0, 100);
		} else {
			Toast.makeText(LivePreviewActivity.this, "カメラの権限がありません。権限を付与してください。", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every unconsumed touch release toggles the torch while a camera is running. The icon
		// shows the state the next tap will switch to, so flash_on is shown while the torch is off.
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP && cameraSource != null) {
			ImageView btn_torch = findViewById(R.id.flash_switch);
			if (is_torch) {
				btn_torch.setImageResource(R.drawable.baseline_flash_on_24);
				is_torch = false;
			} else {
				btn_torch.setImageResource(R.drawable.baseline_flash_off_24);
				is_torch = true;
			}
			cameraSource.setTorch(is_torch);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public synchronized void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// The selected item's text becomes the model, and the preview is stopped before the source
		// is reconfigured and restarted.
		selectedModel = parent.getItemAtPosition(pos).toString();
		preview.stop();
		if (allPermissionsGranted()) {
			createCameraSource(selectedModel);
			startCameraSource();
		} else {
			getRuntimePermissions();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Facing changes only when a source exists, but the preview is stopped and restarted
		// either way; startCameraSource does nothing when the source is null.
		if (cameraSource != null) {
			if (isChecked) {
				cameraSource.setFacing(CameraSource.CAMERA_FACING_FRONT);
			} else {
				cameraSource.setFacing(CameraSource.CAMERA_FACING_BACK);
			}
		}
		preview.stop();
		startCameraSource();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Do nothing.
	}

	/**
	 * Reuses an existing CameraSource, so repeated calls only replace its frame processor. The
	 * zoom callback lets the barcode processor drive the camera zoom. Errors creating the
	 * processor are logged and toasted, leaving the previous processor in place.
	 */
	private void createCameraSource(String model) {
		// If there's no existing cameraSource, create one.

		if (cameraSource == null) {
			cameraSource = new CameraSource(this, graphicOverlay);
		}

		try {
			switch (model) {
				case BARCODE_DETECTION:
					ZoomSuggestionOptions.ZoomCallback zoomCallback =
							zoomLevel -> cameraSource.setZoom(zoomLevel);
					cameraSource.setMachineLearningFrameProcessor(new BarcodeScannerProcessor(this.getApplicationContext(),zoomCallback));
					break;
				default:
					break;
			}
		} catch (Exception e) {
			OperationLog.getInstance().exception(e);
			Toast.makeText(
					getApplicationContext(), "Can not create image processor: " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Starts or restarts the camera source, if it exists.
	 */
	private void startCameraSource() {
		if (cameraSource != null) {
			try {
				// On an IOException the source is released and nulled, so later start calls do
				// nothing until createCameraSource builds a new one.
				preview.start(cameraSource, graphicOverlay);
			} catch (IOException e) {
				OperationLog.getInstance().exception(e);
				cameraSource.release();
				cameraSource = null;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		startCameraSource();
	}

	/** Stops the camera. */
	@Override
	protected void onPause() {
		super.onPause();
		preview.stop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The timer is null when onCreate finished early for lack of camera permission.
		if (timer != null) {
			timer.cancel();
		}
		if (cameraSource != null) {
			cameraSource.release();
		}
	}

	/**
	 * Request code for the camera permission dialog; onRequestPermissionsResult does not compare
	 * against it.
	 */
	private static final int PERMISSION_REQUESTS = 1;

	private static final String BARCODE_DETECTION = "Barcode Detection";

	private String[] getRequiredPermissions() {
		try {
			PackageInfo info =
					this.getPackageManager()
							.getPackageInfo(this.getPackageName(), PackageManager.GET_PERMISSIONS);
			String[] ps = info.requestedPermissions;
			if (ps != null && ps.length > 0) {
				return ps;
			} else {
				return new String[0];
			}
		} catch (Exception e) {
			return new String[0];
		}
	}

	/**
	 * Checks only the CAMERA permission, after asking for it if missing; the request is
	 * asynchronous, so the check reflects the state before the user answers.
	 */
	private boolean allPermissionsGranted() {
		getRuntimePermissions();
		return ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	private void getRuntimePermissions() {
		if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUESTS);
		}
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		// A grant only creates the source here; starting the preview is left to startCameraSource.
		if (allPermissionsGranted()) {
			createCameraSource(selectedModel);
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Returns whether the permission is granted and logs a denied permission's name under the
	 * reflected class and method names.
	 */
	private static boolean isPermissionGranted(Context context, String permission) {
		String fullpath = "";
		String methodName = "";

		fullpath = new Object(){}.getClass().getEnclosingClass().getName();
		methodName = new Object(){}.getClass().getEnclosingMethod().getName();
		if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		OperationLog.getInstance().task(fullpath, methodName, "Permission NOT granted: " + permission);
		return false;
	}

	private Timer timer;
	private ExitTimerTask timer_task = null;

	/**
	 * Runs on the Timer thread. When the current screen is PAGENO_F02B and RunInfo's change flag
	 * is set, it stops the timer, clears the shared flag so a later instance does not exit on the
	 * same change, and finishes the activity.
	 */
	class ExitTimerTask extends TimerTask {
		@Override
		public void run() {
			if (ScreenCode.PAGENO_F02B == status_info.getCurrentScreenId()) {
				if (run_info.getIsChange()) {
					timer.cancel();
					run_info.setIsChange(false);
					finish();
				}
			}
		}
	}
}
