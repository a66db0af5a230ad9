/*
 * Runs a Firebase ML Vision barcode detector over camera frames and turns each decoded value into
 * app state, haptic feedback and an overlay drawing. The constructor builds the detector from the
 * per-format flags in the AppInfo singleton. detectInImage hands back the detector's task, and
 * onSuccess receives a barcode list and routes it to one mode method chosen by the current screen
 * id in StatusInfo. Every mode method follows the same shape: it clears the overlay, redraws the
 * camera frame, then handles each barcode and draws a green box when the value is accepted or a
 * blue box when a repeat is suppressed. Repeats are suppressed within DIFF_MAX_TIME milliseconds,
 * using either the shared static read_date or per-value timestamps kept in RunInfo, and stop must
 * be called to close the detector.
 */
package jp.valvavel.ninow2.Mlkit.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Vibrator;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Data.Config.AppInfo;
import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.Data.Config.StatusInfo;

import org.json.JSONException;
import org.json.JSONObject;

/** バーコードの読み取り */
public class BarcodeScanningProcessor extends VisionProcessorBase<List<FirebaseVisionBarcode>> {

    // 定数
    private static final String TAG = "[BarcodeScanProc]";
    /**
     * Passed straight to Vibrator.vibrate, which takes milliseconds, so each accepted read gives a
     * 300 ms buzz.
     */
    private static final int VIBRATION_TIME = 300;
    /**
     * Debounce window in milliseconds. With a previous accepted read at t=0, a repeat at t=2500
     * gives diff 2500 and is suppressed, while one at t=3200 is accepted. The modes compare
     * differently at the boundary: the '>' modes suppress a diff of exactly 3000, and the '<'
     * checks in the baggage-out modes accept it.
     */
    private static final int DIFF_MAX_TIME  = 3000;
    /**
     * Static, so one timestamp is shared by every instance of this class and survives re-creation
     * of the processor. Only destinationMode and orderMode read or write it. It stays null until
     * their first accepted read.
     */
    private static Date read_date = null;

    /**
     * Looked up once in the constructor and used by every mode for the accept buzz.
     */
    private Vibrator vib;
    /**
     * Kept for the developer-mode Toast in getValue.
     */
    private Context context;

    /**
     * Created once in the constructor. stop releases it, so the processor is not meant to detect
     * again after that.
     */
    private final FirebaseVisionBarcodeDetector detector;

	/**
	 * コンストラクタ
	 */
    public BarcodeScanningProcessor(Context context) {
		// サポートするバーコードリーダーフォーマットを取得する
		int barcodeFormats = getBarcodeFormats();
		// The detector only reports the formats in the mask built by getBarcodeFormats. For
		// example, with only the EAN-13 and QR flags set to 1, the mask is FORMAT_EAN_13 +
		// FORMAT_QR_CODE and no other symbology is decoded.
		FirebaseVisionBarcodeDetectorOptions options =
				new FirebaseVisionBarcodeDetectorOptions.Builder()
						.setBarcodeFormats(barcodeFormats)
						.build();
        // Obtained from the FirebaseVision default instance with the options above.
        detector = FirebaseVision.getInstance().getVisionBarcodeDetector(options);
		this.context = context;
		// Fetched from the passed context, so it must be a context that can return system
		// services.
		vib = ( Vibrator ) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

	/**
	 * バーコードフォーマット取得
	 * @return int
	 */
	private int getBarcodeFormats(){
    	// アプリインフォ
		AppInfo instance = AppInfo.getInstance();
    	// Built by addition. Each FirebaseVisionBarcode format constant is a single bit flag and
    	// each is added at most once, so the sum equals a bitwise OR of the enabled formats. A
    	// flag enables its format only when it equals exactly 1; any other value, such as 0 or 2,
    	// leaves it out.
    	int barcodeFormats = 0;

    	// 共通
		// EAN-8 (EAN-8 standard barcode)
		if( instance.getIsEan8() == 1 ){
			barcodeFormats = barcodeFormats + FirebaseVisionBarcode.FORMAT_EAN_8;
		}
		// EAN-13 (EAN-13 standard barcode)
		if( instance.getIsEan13() == 1 ){
			barcodeFormats = barcodeFormats + FirebaseVisionBarcode.FORMAT_EAN_13;
		}
    	// CODE39 バーコードフォーマット "1D" バーコード（1次元バーコード）フォーマットのすべてのバージョンです。
		if( instance.getIsCode39() == 1 ){
			barcodeFormats = barcodeFormats + FirebaseVisionBarcode.FORMAT_CODE_39;
		}
    	// CODE93 バーコードフォーマット "1D" バーコード（1次元バーコード）フォーマットのすべてのバージョンです。
		if( instance.getIsCode93() == 1 ){
			barcodeFormats = barcodeFormats + FirebaseVisionBarcode.FORMAT_CODE_93;
		}
		// CODE128
		if( instance.getIsCode128() == 1 ){
			barcodeFormats = barcodeFormats + FirebaseVisionBarcode.FORMAT_CODE_128;
		}
		// Codabar (Codabar)
		if( instance.getIsCodabar() == 1 ){
			barcodeFormats = barcodeFormats + FirebaseVisionBarcode.FORMAT_CODABAR;
		}
		// ITF (ITF)
		if( instance.getIsITF() == 1 ){
			barcodeFormats = barcodeFormats + FirebaseVisionBarcode.FORMAT_ITF;
		}
    	// バーコードフォーマット UPC-A 標準のUPC-Aバーコード
		if( instance.getIsUpcA() == 1 ){
			barcodeFormats = barcodeFormats + FirebaseVisionBarcode.FORMAT_UPC_A;
		}
    	// バーコードフォーマット UPC-E 標準UPC-Eバーコード
		if( instance.getIsUpcE() == 1 ){
			barcodeFormats = barcodeFormats + FirebaseVisionBarcode.FORMAT_UPC_E;
		}
			// DATA_MATRIX (Data Matrix format)
		if( instance.getIsDataMatrix() == 1 ){
			barcodeFormats = barcodeFormats + FirebaseVisionBarcode.FORMAT_DATA_MATRIX;
		}
		// QR_CODE (QR Code format)
		if( instance.getIsQR() == 1 ){
			barcodeFormats = barcodeFormats + FirebaseVisionBarcode.FORMAT_QR_CODE;
		}

		// No branch adds Aztec or PDF417, so those formats are never requested, even though
		// getFormatType has labels for them.
		return barcodeFormats;
	}

	/**
	 * 停止
	 */
    @Override
    public void stop() {
        try {
            // Closing can throw IOException. It is only logged and not rethrown, so callers see
            // stop return normally either way.
            detector.close();
        } catch (IOException e) {
			OperationLog.getInstance().exception(e);
        }
    }

	/**
	 * readerにデータ検出の実行
	 * @param image FirebaseVisionImage
	 * @return Task
	 */
    @Override
    protected Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image) {
        // Returns the detector's asynchronous task unchanged. Results arrive later through
        // onSuccess or onFailure rather than from this call.
        return detector.detectInImage(image);
    }

	/**
	 * 分析成功時
	 * @param originalCameraImage original camera image data for debugging
	 * @param barcodes detect barcode
	 * @param frameMetadata frame matadata for creating coordinate transformer
	 * @param graphicOverlay graphic overlay
	 */
    @Override
    protected void onSuccess(
            Bitmap originalCameraImage,
            List<FirebaseVisionBarcode> barcodes,
            FrameMetadata frameMetadata,
            GraphicOverlay graphicOverlay) {

		// ステータスインフォ
		StatusInfo instance = StatusInfo.getInstance();
		// Dispatches on the screen id. 3001 and 3011 share destinationMode. Any id not listed
		// here, including one never set, falls through to setAppInfo, which treats barcodes as
		// JSON settings.
		if( instance.getCurrentScreenId() == 3001 || instance.getCurrentScreenId() == 3011 ){
			// 行き先受付
			destinationMode(originalCameraImage, barcodes, frameMetadata, graphicOverlay);
		}
		else if( instance.getCurrentScreenId() == 3002 ) {
			// オーダー受付
			orderMode(originalCameraImage, barcodes, frameMetadata, graphicOverlay);
		}
		else if( instance.getCurrentScreenId() == 3012 ) {
			// 手荷物セット
			baggageMode(originalCameraImage, barcodes, frameMetadata, graphicOverlay);
		}
		else if( instance.getCurrentScreenId() == 4002 ) {
			// 手荷物出し
			baggageOutMode(originalCameraImage, barcodes, frameMetadata, graphicOverlay);
		}
		else if( instance.getCurrentScreenId() == 4012 ) {
			// 返送ラベル出し
			baggageOutMode2(originalCameraImage, barcodes, frameMetadata, graphicOverlay);
		}
		else if( instance.getCurrentScreenId() == 4021 ) {
			// 中継センター手荷物出し
			baggageOutMode3(originalCameraImage, barcodes, frameMetadata, graphicOverlay);
		}
		else if( instance.getCurrentScreenId() == 5001 ) {
			// 配達
			deliveryMode(originalCameraImage, barcodes, frameMetadata, graphicOverlay);
		}
		else if( instance.getCurrentScreenId() == 6001 ) {
			// チェックコード点検
			checkCodeMode(originalCameraImage, barcodes, frameMetadata, graphicOverlay);
		}
		else{
			// アプリインフォセット
			setAppInfo(originalCameraImage, barcodes, frameMetadata, graphicOverlay);
		}

	}

	/**
	 * 検出失敗時
	 * @param e Exception
	 */
    @Override
    protected void onFailure(Exception e) {
		// A failed detection is only logged. The overlay is not touched, so whatever the last
		// successful frame drew stays on screen.
		OperationLog.getInstance().exception(e);
    }

	/**
	 * バーコードより値を取得
	 * @param barcode バーコード
	 * @return ピックコード
	 */
    private String getValue( FirebaseVisionBarcode barcode ) {

		// 値の取得 CODE128/CODE39/CODABAR以外はGetRawValue使う
		String code = "";
		// Code 128, Code 39 and Codabar take the display value. Every other format takes the raw
		// value. The result is the key used by every mode, so changing this rule changes which
		// stored entries later reads match.
		int format = barcode.getFormat();
		if( (format == FirebaseVisionBarcode.FORMAT_CODE_128) || (format == FirebaseVisionBarcode.FORMAT_CODE_39) ||
				(format == FirebaseVisionBarcode.FORMAT_CODABAR)  ){
			code = barcode.getDisplayValue();
		}
		else{
			code = barcode.getRawValue();
		}
		// タイプの取得
		String type = getFormatType(barcode.getFormat());
		// 開発モード
		if( AppInfo.getInstance().getIsBarcodeFormatScan() == 1 ){
			// Shown only when the developer scan flag is exactly 1. For a QR read it shows, for
			// example, "[QR-CODE]" followed by the value, using the label from getFormatType.
			Toast toast = Toast.makeText(context, "[" + type + "]" + code, Toast.LENGTH_LONG);
			toast.show();
		}
		return code;
	}

	/**
	 * アプリインフォセット
	 * @param originalCameraImage original camera image data for debugging
	 * @param barcodes detect barcode
	 * @param frameMetadata frame matadata for creating coordinate transformer
	 * @param graphicOverlay graphic overlay
	 */
    private void setAppInfo(
            Bitmap originalCameraImage,
            List<FirebaseVisionBarcode> barcodes,
            FrameMetadata frameMetadata,
            GraphicOverlay graphicOverlay) {

		String className  = new Object(){}.getClass().getEnclosingClass().getName();
		String methodName = new Object(){}.getClass().getEnclosingMethod().getName();

		// 解析結果はGraphicOverlay内のBarcodeGraphicに設定する
        graphicOverlay.clear();
        // The overlay was just cleared, so the camera frame has to be re-added before any boxes. A
        // null bitmap simply leaves the background out.
        if (originalCameraImage != null) {
            CameraImageGraphic imageGraphic = new CameraImageGraphic(graphicOverlay, originalCameraImage);
            graphicOverlay.add(imageGraphic);
        }
		// リストの中のバーコード情報をセットする
		for (int i = 0; i < barcodes.size(); ++i) {
			// Each barcode gets its own try, so a value that is not JSON, such as a plain product
			// code, is logged and the loop moves to the next barcode.
			try {
				// バーコードの取得
				FirebaseVisionBarcode barcode = barcodes.get(i);

				// 値の取得
				String value = getValue(barcode);

				// 値よりJSON作成
				JSONObject json = new JSONObject(value);
				// アプリインフォ
				AppInfo instance = AppInfo.getInstance();
				// Becomes true once any of the five recognised keys is found. It decides both
				// whether AppInfo is saved and whether the loop stops.
				boolean b = false;

				// サーバー名
				if (json.has("server_name")) {
					// Only keys present in the JSON overwrite settings; missing keys keep their
					// current AppInfo values. For example, {"server_name":"a","mode":"2"} changes
					// the server name and mode and leaves the company, account and password as
					// they were.
					instance.setServerName(json.getString("server_name"));
					b = true;
				}
				// 買主コード
				if (json.has("company_code")) {
					instance.setCompanyId(json.getString("company_code"));
					b = true;
				}
				// アカウント
				if (json.has("account")) {
					instance.setUserName(json.getString("account"));
					b = true;
				}
				// パスワード
				if (json.has("password")) {
					instance.setPassword(json.getString("password"));
					b = true;
				}
				// モード
				if (json.has("mode")) {
					// Read with getString and parsed, so either "2" or 2 in the JSON yields mode
					// 2.
					instance.setMode(Integer.parseInt(json.getString("mode")));
					b = true;
				}
				// Appの保存
				if (b == true) {
					// Persists only when at least one recognised key was applied. A JSON barcode
					// with none of the keys changes nothing stored.
					instance.save();
				}
				// バーコード描画
				BarcodeGraphic barcodeGraphic = new BarcodeGraphic(graphicOverlay, barcode, Color.GREEN);
				// Any barcode that parses as JSON gets the green box and the buzz, even if it had
				// no recognised key.
				vib.vibrate(VIBRATION_TIME);// バイブレーション

				// 描画
				graphicOverlay.add(barcodeGraphic);
				graphicOverlay.postInvalidate();
				// Stops at the first barcode that applied a setting. Later barcodes in the same
				// frame are neither applied nor drawn.
				if (b == true) {
					// 設定できたらリストを抜ける
					return;
				}
			} catch (JSONException e) {
				OperationLog.getInstance().exception(e);
			}
		}
	}

	/**
	 * 行き先受付モード
	 * @param originalCameraImage original camera image data for debugging
	 * @param barcodes detect barcode
	 * @param frameMetadata frame matadata for creating coordinate transformer
	 * @param graphicOverlay graphic overlay
	 */
	private void destinationMode(
			Bitmap originalCameraImage,
			List<FirebaseVisionBarcode> barcodes,
			FrameMetadata frameMetadata,
			GraphicOverlay graphicOverlay) {

		String className  = new Object(){}.getClass().getEnclosingClass().getName();
		String methodName = new Object(){}.getClass().getEnclosingMethod().getName();

		// 解析結果はGraphicOverlay内のBarcodeGraphicに設定する
		graphicOverlay.clear();
		// Same redraw step as in setAppInfo: clear, then re-add the camera frame before any
		// barcode boxes.
		if (originalCameraImage != null) {
			CameraImageGraphic imageGraphic = new CameraImageGraphic(graphicOverlay, originalCameraImage);
			graphicOverlay.add(imageGraphic);
		}
		// リストの中のバーコード情報をセットする
		for (int i = 0; i < barcodes.size(); ++i) {

			// バーコードの取得
			FirebaseVisionBarcode barcode = barcodes.get(i);

			// ランインフォ
			RunInfo instance = RunInfo.getInstance();
			// バーコード描画
			BarcodeGraphic barcodeGraphic = new BarcodeGraphic(graphicOverlay, barcode, Color.GREEN);

			// 値の取得
			String value = getValue(barcode);

			// 値の登録
			if (read_date == null) {
				// 値の登録
				instance.setDestinationCode(value);// 設定
				// First accepted read since read_date was last null: the value is stored and the
				// clock starts.
				vib.vibrate(VIBRATION_TIME);// バイブレーション
				read_date = new Date();// 現在日時
			}
			// Runs even right after the first-read block. There diff is about 0, so that barcode
			// takes the blue branch, although its value was already stored above.
			long before = read_date.getTime();// 前回読み取り日時(ミリ秒)
			long now = new Date().getTime();// 現在日時を取得(ミリ秒)
			long diff = ((now - before));// 日付の差を取得
			// The window is global, not per value. After one accepted code, a different code read
			// within 3 s is also drawn blue and not stored. With two barcodes in one frame, only
			// the first is stored.
			if (diff > DIFF_MAX_TIME) {
				// 値の登録
				instance.setDestinationCode(value);// 設定
				vib.vibrate(VIBRATION_TIME);// バイブレーション
				read_date = new Date();// 日付の更新
			} else {
				// バーコード描画
				barcodeGraphic = new BarcodeGraphic(graphicOverlay, barcode, Color.BLUE);
			}

			// 描画
			graphicOverlay.add(barcodeGraphic);
		}
		// A single redraw after all boxes are added, rather than one per barcode.
		graphicOverlay.postInvalidate();
	}

	/**
	 * オーダー受付モード
	 * @param originalCameraImage original camera image data for debugging
	 * @param barcodes detect barcode
	 * @param frameMetadata frame matadata for creating coordinate transformer
	 * @param graphicOverlay graphic overlay
	 */
    private void orderMode(
            Bitmap originalCameraImage,
            List<FirebaseVisionBarcode> barcodes,
            FrameMetadata frameMetadata,
            GraphicOverlay graphicOverlay) {

		String className  = new Object(){}.getClass().getEnclosingClass().getName();
		String methodName = new Object(){}.getClass().getEnclosingMethod().getName();

        // 解析結果はGraphicOverlay内のBarcodeGraphicに設定する
        graphicOverlay.clear();
        if (originalCameraImage != null) {
            CameraImageGraphic imageGraphic = new CameraImageGraphic(graphicOverlay, originalCameraImage);
            graphicOverlay.add(imageGraphic);
        }
        // リストの中のバーコード情報をセットする
		for (int i = 0; i < barcodes.size(); ++i) {

				// バーコードの取得
            FirebaseVisionBarcode barcode = barcodes.get(i);

            // ランインフォ
            RunInfo instance = RunInfo.getInstance();
            // バーコード描画
			BarcodeGraphic barcodeGraphic = new BarcodeGraphic(graphicOverlay, barcode, Color.GREEN);

            // 値の取得
			String value = getValue(barcode);

			// A value already among the order codes skips all of the logic below. It is still
			// drawn with the default green box, but without a buzz or a save.
			if( instance.containsKeyOrderCode(value) == false ) {

                // 値の登録
                if (read_date == null) {
                    // 値の登録
                    instance.setOrderCode(value);// 設定
                    // Saved right after each set, so an accepted order code is persisted before
                    // the next barcode is handled.
                    instance.save();
                    vib.vibrate(VIBRATION_TIME);// バイブレーション
                    read_date = new Date();// 現在日時
                }
                // 値の登録
                long before = read_date.getTime();// 前回読み取り日時(ミリ秒)
                long now = new Date().getTime();// 現在日時を取得(ミリ秒)
                long diff = ((now - before));// 日付の差を取得
                if (diff > DIFF_MAX_TIME) {
                    // 値の登録
                    instance.setOrderCode(value);// 設定
                    instance.save();
                    vib.vibrate(VIBRATION_TIME);// バイブレーション
                    read_date = new Date();// 現在日時
                } else {
                    // バーコード描画
                    barcodeGraphic = new BarcodeGraphic(graphicOverlay, barcode, Color.BLUE);
                }
            }
            // 描画
            graphicOverlay.add(barcodeGraphic);
        }
        graphicOverlay.postInvalidate();
    }

	/**
	 * 手荷物セット
	 * @param originalCameraImage original camera image data for debugging
	 * @param barcodes detect barcode
	 * @param frameMetadata frame matadata for creating coordinate transformer
	 * @param graphicOverlay graphic overlay
	 */
    private void baggageMode(
            Bitmap originalCameraImage,
            List<FirebaseVisionBarcode> barcodes,
            FrameMetadata frameMetadata,
            GraphicOverlay graphicOverlay) {

		String className  = new Object(){}.getClass().getEnclosingClass().getName();
		String methodName = new Object(){}.getClass().getEnclosingMethod().getName();

        // 解析結果はGraphicOverlay内のBarcodeGraphicに設定する
        graphicOverlay.clear();
        if (originalCameraImage != null) {
            CameraImageGraphic imageGraphic = new CameraImageGraphic(graphicOverlay, originalCameraImage);
            graphicOverlay.add(imageGraphic);
        }
        // リストの中のバーコード情報をセットする
		for (int i = 0; i < barcodes.size(); ++i) {

				// バーコードの取得
            FirebaseVisionBarcode barcode = barcodes.get(i);

            // ランインフォ
            RunInfo instance = RunInfo.getInstance();
			// バーコード描画
			BarcodeGraphic barcodeGraphic = new BarcodeGraphic(graphicOverlay, barcode, Color.GREEN);

            // 値の取得
			String value = getValue(barcode);

            // 値の登録
			if( instance.containsKeyBarcode( value ) == true ){
				// 登録済みのバーコード
				long before = Collections.max(instance.containsKeyBarcodeDate( value )).getTime();// long型の日付(ミリ秒)
				long now = new Date().getTime();// 現在日時を取得(ミリ秒)
				long diff  = ( ( now - before ) );// 日付の差を取得
				// Strictly greater, so a repeat exactly 3000 ms after the newest entry is still
				// suppressed.
				if( diff > DIFF_MAX_TIME ) {
					// 値の登録
					instance.addBarcode( value, new Date());// 連番作成し設定
					instance.save();
					vib.vibrate(VIBRATION_TIME);// バイブレーション
				} else{
					// バーコード描画
					barcodeGraphic = new BarcodeGraphic(graphicOverlay, barcode, Color.BLUE);
				}
			}
			else{
				// 値の登録
				instance.setBarcode( value, new Date() );// 設定
				// First sighting of a value. It is stored with the current time, which becomes the
				// baseline for the per-value check above.
				instance.save();
				vib.vibrate(VIBRATION_TIME);// バイブレーション
			}
			// 描画
			graphicOverlay.add(barcodeGraphic);
        }
		graphicOverlay.postInvalidate();

    }

	/**
	 * 手荷物出しモード
	 * @param originalCameraImage original camera image data for debugging
	 * @param barcodes detect barcode
	 * @param frameMetadata frame matadata for creating coordinate transformer
	 * @param graphicOverlay graphic overlay
	 */
    private void baggageOutMode(
            Bitmap originalCameraImage,
            List<FirebaseVisionBarcode> barcodes,
            FrameMetadata frameMetadata,
            GraphicOverlay graphicOverlay) {

		String className  = new Object(){}.getClass().getEnclosingClass().getName();
		String methodName = new Object(){}.getClass().getEnclosingMethod().getName();

        // 解析結果はGraphicOverlay内のBarcodeGraphicに設定する
        graphicOverlay.clear();
        if (originalCameraImage != null) {
            CameraImageGraphic imageGraphic = new CameraImageGraphic(graphicOverlay, originalCameraImage);
            graphicOverlay.add(imageGraphic);
        }
        // リストの中のバーコード情報をセットする
		for (int i = 0; i < barcodes.size(); ++i) {

            // バーコードの取得
            FirebaseVisionBarcode barcode = barcodes.get(i);
            // ランインフォ
            RunInfo instance = RunInfo.getInstance();
			// 値の取得
			String value = getValue(barcode);
			// Starts as null. Every branch below assigns either a blue or a green box before it is
			// added to the overlay.
			BarcodeGraphic barcodeGraphic = null;

			// 手荷物値がある時
			if( instance.containsKeybaggagetmp( value ) == true ){

					boolean b = false;

					// 手荷物(tmp)
					Date d = instance.getbaggagetmp(value);
					// A value with a tmp entry but a null date is treated like one outside the
					// window and is processed again.
					if( d != null ) {
							long before = d.getTime();// 前回読み取り日時(ミリ秒)
							long now = new Date().getTime();// 現在日時を取得(ミリ秒)
							long diff = ((now - before));// 日付の差を取得
							// Suppressed when the last tmp stamp is less than 3000 ms old, so a
							// diff of exactly 3000 is accepted here, unlike in the '>' modes.
							if (diff < DIFF_MAX_TIME) {
									barcodeGraphic = new BarcodeGraphic(graphicOverlay, barcode, Color.BLUE);
									b = true;
							}
					}

					// Accepted path: the value is removed from the baggage data and its tmp time
					// is refreshed, so holding the label in view is handled at most once every 3
					// s.
					if( b == false ){
							// 値の削除
							instance.removebaggage(value);
							// 値の登録
							instance.setbaggagetmp( value, new Date() );// 現在時間をいれる
							instance.save();
				vib.vibrate(VIBRATION_TIME);// バイブレーション
				// バーコード描画
				barcodeGraphic = new BarcodeGraphic(graphicOverlay, barcode, Color.GREEN);
					}

			}
			// 手荷物値がない時
			else{

					// 手荷物(tmp)
					boolean b = false;
					// Even without a tmp key, a stored tmp date is still checked, and one less
					// than 3 s old suppresses the read.
					Date d = instance.getbaggagetmp(value);
					if( d != null ) {
							long before = d.getTime();// 前回読み取り日時(ミリ秒)
							long now = new Date().getTime();// 現在日時を取得(ミリ秒)
							long diff = ((now - before));// 日付の差を取得
							if (diff < DIFF_MAX_TIME) {
								b = true;
							}
					}
					if( b == false ) {
							// Inside the not-suppressed path, a value is stored with 0 only when
							// it has no tmp entry at this point, and this happens before the
							// removal and the tmp stamp that follow.
							if( instance.containsKeybaggagetmp(value) == false ){
									// 値の登録
									instance.setbaggage(value, 0);
									instance.save();
							}
							// 値の削除
							instance.removebaggage(value);
							// 値の登録
							instance.setbaggagetmp(value, new Date());// 現在時間をいれる
							instance.save();
				vib.vibrate(VIBRATION_TIME);// バイブレーション
				// バーコード描画
				barcodeGraphic = new BarcodeGraphic(graphicOverlay, barcode, Color.GREEN);
					}
					else{
				// バーコード描画
				barcodeGraphic = new BarcodeGraphic(graphicOverlay, barcode, Color.BLUE);
					}
			}
        	// 描画
        	graphicOverlay.add(barcodeGraphic);
        }
		// One redraw for the whole frame after every barcode has its box.
		graphicOverlay.postInvalidate();
    }

	/**
	 * 返送ラベル出しモード
	 * @param originalCameraImage original camera image data for debugging
	 * @param barcodes detect barcode
	 * @param frameMetadata frame matadata for creating coordinate transformer
	 * @param graphicOverlay graphic overlay
	 */
    private void baggageOutMode2(
			Bitmap originalCameraImage,
			List<FirebaseVisionBarcode> barcodes,
			FrameMetadata frameMetadata,
			GraphicOverlay graphicOverlay) {

		String className  = new Object(){}.getClass().getEnclosingClass().getName();
		String methodName = new Object(){}.getClass().getEnclosingMethod().getName();

		new Date().getTime();

		// 解析結果はGraphicOverlay内のBarcodeGraphicに設定する
		graphicOverlay.clear();
		if (originalCameraImage != null) {
			CameraImageGraphic imageGraphic = new CameraImageGraphic(graphicOverlay, originalCameraImage);
			graphicOverlay.add(imageGraphic);
		}
		// リストの中のバーコード情報をセットする
		for (int i = 0; i < barcodes.size(); ++i) {

			// バーコードの取得
			FirebaseVisionBarcode barcode = barcodes.get(i);
			// ランインフォ
			RunInfo instance = RunInfo.getInstance();
			// バーコード描画
			BarcodeGraphic barcodeGraphic = new BarcodeGraphic(graphicOverlay, barcode, Color.GREEN);
			// 値の取得
			String value = getValue(barcode);

			// 返送ラベルtmpがある時(すでにチェックしたが存在している値の場合)
			if (instance.containsKeyReturnBaggagetmp(value) == true) {

				// 返送ラベルtmp(すでにカウントダウンされているか)
				Date d = instance.getReturnBaggagetmp(value);
				// A missing timestamp falls through to the countdown step instead of being
				// suppressed.
				if (d != null) {
					long before = d.getTime();// 前回読み取り日時(ミリ秒)
					long now = new Date().getTime();// 現在日時を取得(ミリ秒)
					long diff = ((now - before));// 日付の差を取得
					// Under 3000 ms since the last accepted read: the blue box is added here and
					// continue skips both the countdown and the green box at the end of the loop.
					if (diff < DIFF_MAX_TIME) {
						graphicOverlay.add(new BarcodeGraphic(graphicOverlay, barcode, Color.BLUE));
						continue;
					}
				}
			}

			// 返送ラベルをカウントダウンする
			if (instance.containsKeyReturnBaggage(value) == true ){
				// 返送品小分け値
				int i2 = instance.getReturnBaggageValue(value);
				// Acts only when the stored count is above 0. A value of 0 or below, or a value
				// not among the return labels, changes nothing and gives no buzz, yet is still
				// drawn green.
				if( i2 > 0 ){
					// 値の削除
					instance.removeReturnBaggage(value);
					// 値の登録
					instance.setReturnBaggagetmp( value, new Date() );// 現在時間をいれる
					// Saved immediately, so the tmp stamp that drives the 3 s check is persisted
					// along with the removal.
					instance.save();
					vib.vibrate(VIBRATION_TIME);// バイブレーション
				}
			}
			// 描画
			graphicOverlay.add(barcodeGraphic);
		}
		graphicOverlay.postInvalidate();

	}

	/**
	 * 中継センター手荷物出しモード
	 * @param originalCameraImage original camera image data for debugging
	 * @param barcodes detect barcode
	 * @param frameMetadata frame matadata for creating coordinate transformer
	 * @param graphicOverlay graphic overlay
	 */
    private void baggageOutMode3(
            Bitmap originalCameraImage,
            List<FirebaseVisionBarcode> barcodes,
            FrameMetadata frameMetadata,
            GraphicOverlay graphicOverlay) {

		String className  = new Object(){}.getClass().getEnclosingClass().getName();
		String methodName = new Object(){}.getClass().getEnclosingMethod().getName();

        // 解析結果はGraphicOverlay内のBarcodeGraphicに設定する
        graphicOverlay.clear();
        if (originalCameraImage != null) {
            CameraImageGraphic imageGraphic = new CameraImageGraphic(graphicOverlay, originalCameraImage);
            graphicOverlay.add(imageGraphic);
        }
        // リストの中のバーコード情報をセットする
		for (int i = 0; i < barcodes.size(); ++i) {

            // バーコードの取得
            FirebaseVisionBarcode barcode = barcodes.get(i);
            // ランインフォ
            RunInfo instance = RunInfo.getInstance();
			// バーコード描画
			BarcodeGraphic barcodeGraphic = new BarcodeGraphic(graphicOverlay, barcode, Color.GREEN);
			// 値の取得
			String value = getValue(barcode);

			// 中継センター手荷物(tmp)がある時、直近に読み取った値は読み飛ばす
			if( instance.containsKeyCenterBaggagetmp( value ) == true ){

					// 手荷物(tmp)
					Date d = instance.getCenterBaggagetmp(value);
					// A null date does not suppress. The read goes on to be counted.
					if( d != null ) {
							long before = d.getTime();// 前回読み取り日時(ミリ秒)
							long now = new Date().getTime();// 現在日時を取得(ミリ秒)
							long diff = ((now - before));// 日付の差を取得
							// A read within 3000 ms of the last counted one adds a blue box and
							// skips counting through continue.
							if (diff < DIFF_MAX_TIME) {
									graphicOverlay.add(new BarcodeGraphic(graphicOverlay, barcode, Color.BLUE));
									continue;
							}
					}
			}

			// 値の増
			if( instance.containsKeyCenterBaggage( value ) ){
					// 增
					int c = instance.getCenterBaggageValue( value );
					// Increments an existing count, for example 2 to 3, and stamps the time. With
					// a label held in view for 10 s, reads are counted at about 0, 3, 6 and 9 s,
					// giving 4.
					instance.setCenterBaggage(value,c+1);
					instance.setCenterBaggagetmp( value, new Date() );// 現在時間をいれる
					instance.save();
				vib.vibrate(VIBRATION_TIME);// バイブレーション
			}
			else{
					// First count for the value starts at 1 and also sets the tmp stamp that the
					// check above uses.
					instance.setCenterBaggage(value,1);
					instance.setCenterBaggagetmp( value, new Date() );// 現在時間をいれる
					instance.save();
				vib.vibrate(VIBRATION_TIME);// バイブレーション
			}

        	// 描画
        	graphicOverlay.add(barcodeGraphic);
        }
		// Single redraw after the whole frame is handled.
		graphicOverlay.postInvalidate();
    }

	/**
	 * 配達
	 * @param originalCameraImage original camera image data for debugging
	 * @param barcodes detect barcode
	 * @param frameMetadata frame matadata for creating coordinate transformer
	 * @param graphicOverlay graphic overlay
	 */
    private void deliveryMode(
            Bitmap originalCameraImage,
            List<FirebaseVisionBarcode> barcodes,
            FrameMetadata frameMetadata,
            GraphicOverlay graphicOverlay) {

		String className  = new Object(){}.getClass().getEnclosingClass().getName();
		String methodName = new Object(){}.getClass().getEnclosingMethod().getName();

        // 解析結果はGraphicOverlay内のBarcodeGraphicに設定する
        graphicOverlay.clear();
        if (originalCameraImage != null) {
            CameraImageGraphic imageGraphic = new CameraImageGraphic(graphicOverlay, originalCameraImage);
            graphicOverlay.add(imageGraphic);
        }
        // リストの中のバーコード情報をセットする
		for (int i = 0; i < barcodes.size(); ++i) {

            // バーコードの取得
            FirebaseVisionBarcode barcode = barcodes.get(i);
            // ランインフォ
            RunInfo instance = RunInfo.getInstance();
			// バーコード描画
			BarcodeGraphic barcodeGraphic = new BarcodeGraphic(graphicOverlay, barcode, Color.GREEN);
            // 値の取得
			String value = getValue(barcode);

			if( instance.containsDeliveryBarcodeList( value ) == true ){
					// Per-value debounce: the newest stored date for this value is compared with
					// now, so different delivery codes never block each other.
					long before = Collections.max(instance.containsDeliveryBarcodeListDate( value )).getTime();// long型の日付(ミリ秒)
					long now = new Date().getTime();// 現在日時を取得(ミリ秒)
					long diff  = ( ( now - before ) );// 日付の差を取得
					// Strictly greater. For example, a repeat at 3500 ms calls
					// setDeliveryBarcodeList again, while one at 2000 ms only turns the box blue.
					if( diff > DIFF_MAX_TIME ) {
							// 値の登録
							instance.setDeliveryBarcodeList( value );// 設定
							instance.save();
				vib.vibrate(VIBRATION_TIME);// バイブレーション
						}
					else{
							// バーコード描画
							barcodeGraphic = new BarcodeGraphic(graphicOverlay, barcode, Color.BLUE);
					}
			}
			else{
					// 値の登録
					instance.setDeliveryBarcodeList( value );// 設定
					// First sighting: recorded and saved before the buzz, just like an accepted
					// repeat.
					instance.save();
				vib.vibrate(VIBRATION_TIME);// バイブレーション
			}
        	// 描画
        	graphicOverlay.add(barcodeGraphic);
        }
		// One redraw after all boxes for this frame have been added.
		graphicOverlay.postInvalidate();
	}


	/**
	 * チェックコード点検
	 * @param originalCameraImage original camera image data for debugging
	 * @param barcodes detect barcode
	 * @param frameMetadata frame matadata for creating coordinate transformer
	 * @param graphicOverlay graphic overlay
	 */
    private void checkCodeMode(
            Bitmap originalCameraImage,
            List<FirebaseVisionBarcode> barcodes,
            FrameMetadata frameMetadata,
            GraphicOverlay graphicOverlay) {

		String className  = new Object(){}.getClass().getEnclosingClass().getName();
		String methodName = new Object(){}.getClass().getEnclosingMethod().getName();

        // 解析結果はGraphicOverlay内のBarcodeGraphicに設定する
        graphicOverlay.clear();
        if (originalCameraImage != null) {
            CameraImageGraphic imageGraphic = new CameraImageGraphic(graphicOverlay, originalCameraImage);
            graphicOverlay.add(imageGraphic);
        }
        // リストの中のバーコード情報をセットする
		for (int i = 0; i < barcodes.size(); ++i) {

            // バーコードの取得
            FirebaseVisionBarcode barcode = barcodes.get(i);
            // ランインフォ
            RunInfo instance = RunInfo.getInstance();
			// バーコード描画
			BarcodeGraphic barcodeGraphic = new BarcodeGraphic(graphicOverlay, barcode, Color.GREEN);
            // 値の取得
			String value = getValue(barcode);

			if( instance.containsKeyCheckCodeList( value ) == true ){
					// The newest of the value's stored check dates is compared with now. Other
					// values have their own timestamps and do not affect this one.
					long before = Collections.max(instance.getCheckCodeListDate( value )).getTime();// long型の日付(ミリ秒)
					long now = new Date().getTime();// 現在日時を取得(ミリ秒)
					long diff  = ( ( now - before ) );// 日付の差を取得
					// Over 3000 ms since the last stored read: recorded again. Anything closer
					// gets only the blue box.
					if( diff > DIFF_MAX_TIME ) {
							// 値の登録
							instance.setCheckCodeList( value );// 設定
							instance.save();
				vib.vibrate(VIBRATION_TIME);// バイブレーション
						}
					else{
							// バーコード描画
							barcodeGraphic = new BarcodeGraphic(graphicOverlay, barcode, Color.BLUE);
					}
			}
			else{
					// 値の登録
					instance.setCheckCodeList( value );// 設定
					// First sighting of the value. It is recorded and saved immediately.
					instance.save();
				vib.vibrate(VIBRATION_TIME);// バイブレーション
			}
        	// 描画
        	graphicOverlay.add(barcodeGraphic);
        }
		// Single redraw for the frame.
		graphicOverlay.postInvalidate();
	}

	/**
	 * フォーマット別のバーコードタイプを取得
	 * @param format フォーマット
	 * @return タイプ名
	 */
	private String getFormatType( int format ){

		String type;

		// Maps a format constant to the label shown in the developer Toast. It is only used for
		// display and never affects which value is stored. Formats without a case, including any
		// new constant, fall to the default label.
		switch (format) {
			// 共通
			case FirebaseVisionBarcode.FORMAT_AZTEC:
				type = "AZTEC";
				break;
			case FirebaseVisionBarcode.FORMAT_CODABAR:
				type = "CODABAR";
				break;
			case FirebaseVisionBarcode.FORMAT_CODE_39:
				type = "CODE39";
				break;
			case FirebaseVisionBarcode.FORMAT_CODE_93:
				type = "CODE93";
				break;
			case FirebaseVisionBarcode.FORMAT_CODE_128:
				type = "CODE128";
				break;
			case FirebaseVisionBarcode.FORMAT_DATA_MATRIX:
				type = "DATA MATRIX";
				break;
			case FirebaseVisionBarcode.FORMAT_EAN_8:
				type = "EAN8";
				break;
			case FirebaseVisionBarcode.FORMAT_EAN_13:
				type = "EAN13";
				break;
			case FirebaseVisionBarcode.FORMAT_ITF:
				type = "ITF";
				break;
			case FirebaseVisionBarcode.FORMAT_QR_CODE:
				type = "QR-CODE";
				break;
			case FirebaseVisionBarcode.FORMAT_PDF417:
				type = "PDF417";
				break;
			case FirebaseVisionBarcode.FORMAT_UPC_A:
				type = "UPC-A";
				break;
			case FirebaseVisionBarcode.FORMAT_UPC_E:
				type = "UPC-E";
				break;
			default:
				type = "UNKOWN";
				break;
		}

		return type;
	}

}
