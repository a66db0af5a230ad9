/*
 * Starts the ZXing scanner as soon as the activity is created and hands the scanned text back to
 * the activity that launched it, finishing itself whether or not a code was read. getOptions
 * separately turns AppInfo's per-format flags into an ML Kit BarcodeScannerOptions.
 */
package jp.valvavel.ninow2.Pages;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import jp.valvavel.ninow2.Data.Config.AppInfo;
import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.R;

public class BarcodeActivity extends AppCompatActivity {
	AppInfo app_info = AppInfo.getInstance();
	RunInfo run_info = RunInfo.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_barcode);
		IntentIntegrator integrator = new IntentIntegrator( this );
		integrator.initiateScan();
	}
	/** The scanner's value goes back to the caller as the extra "value". */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		// A cancelled or unrelated result has null contents, so no result is set and the caller
		// receives RESULT_CANCELED.
		if (result != null && result.getContents() != null) {
			setResult(RESULT_OK, new Intent().putExtra("value", result.getContents()));
		}
		finish();
	}

	private void startReader() {
        // The built options are discarded here.
        getOptions();
	}
	private BarcodeScannerOptions getOptions() {
		// Each AppInfo flag equal to exactly 1 ORs its format bit into the mask; for example, with
		// only EAN-13 and QR enabled the mask is FORMAT_EAN_13 | FORMAT_QR_CODE, and with every
		// flag off it stays 0.
		int formats = 0;
		if (app_info.getIsEan8() == 1) {
			formats |= (Barcode.FORMAT_EAN_8);
		} if (app_info.getIsEan13() == 1) {
			formats |= (Barcode.FORMAT_EAN_13);
		} if (app_info.getIsCode39() == 1) {
			formats |= (Barcode.FORMAT_CODE_39);
		} if (app_info.getIsCode93() == 1) {
			formats |= (Barcode.FORMAT_CODE_93);
		} if (app_info.getIsCode128() == 1) {
			formats |= (Barcode.FORMAT_CODE_128);
		} if (app_info.getIsCodabar() == 1) {
			formats |= (Barcode.FORMAT_CODABAR);
		} if (app_info.getIsUpcA() == 1) {
			formats |= (Barcode.FORMAT_UPC_A);
		} if (app_info.getIsUpcE() == 1) {
			formats |= (Barcode.FORMAT_UPC_E);
		} if (app_info.getIsDataMatrix() == 1) {
			formats |= (Barcode.FORMAT_DATA_MATRIX);
		} if (app_info.getIsQR() == 1) {
			formats |= (Barcode.FORMAT_QR_CODE);
		}

		return new BarcodeScannerOptions.Builder().setBarcodeFormats(formats).build();
	}
}
