/*
 * Turns ML Kit barcode detections from camera frames into actions that depend on the current
 * screen. Each frame's results arrive in onSuccess, which outlines every barcode in red. It then
 * filters the list through getStableBarcodes, so a value acts only after it has been seen long
 * enough or often enough, and at most once per re-notify interval. Each stable value is routed by
 * the screen id from StatusInfo to one reader method. Each reader writes to the shared RunInfo or
 * AppInfo singletons, saves them, and usually vibrates and draws a green box. Tracking state lives
 * in tracking_map across frames and is emptied by stop.
 */
package jp.valvavel.ninow2.Mlkit.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Common.ScreenCode;
import jp.valvavel.ninow2.Common.Utility;
import jp.valvavel.ninow2.Data.Config.AppInfo;
import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.Data.Config.StatusInfo;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbImages;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeScannerProcessor extends VisionProcessorBase<List<Barcode>> {
    private static final String TAG = "BarcodeScannerProcessor";
    /**
     * Times are milliseconds of SystemClock.elapsedRealtime. A value becomes stable once it has
     * been tracked for STABLE_TIME_MS or seen in STABLE_FRAME_COUNT frames, whichever comes first.
     * After acting it is held back for RE_NOTIFY_INTERVAL_MS, and its tracking is dropped once it
     * has been unseen for more than LOST_TIMEOUT_MS.
     */
    private static final long STABLE_TIME_MS = 300;
    private static final int STABLE_FRAME_COUNT = 8;
    private static final long RE_NOTIFY_INTERVAL_MS = 1500;
    private static final long LOST_TIMEOUT_MS = 500;

    private static final int VIBRATION_TIME = 300; //[ms]バーコードスキャン時のバイブレーション動作時間

    private final BarcodeScanner scanner;

    /**
     * Per-value stability state keyed by the decoded string, so the same value seen at different
     * positions counts as one barcode; updated in getStableBarcodes, pruned in
     * clearExpiredTracking and emptied in stop.
     */
    private final Map<String, TrackingInfo> tracking_map = new HashMap<>();

    private final AppInfo app_info              = AppInfo.getInstance();
    private final StatusInfo status_info        = StatusInfo.getInstance();
    private final RunInfo run_info              = RunInfo.getInstance();

    private final Context context;

    private final Vibrator vib;

    /**
     * Enabled formats are read from AppInfo only here, so a change to the format settings applies
     * only to a newly built processor; the zoom callback is passed to ML Kit's zoom suggestion
     * option.
     */
    public BarcodeScannerProcessor(Context context, ZoomSuggestionOptions.ZoomCallback zoomCallback) {
        super(context);

        //configure barcode format
        int format = getBarcodeFormats();

        //フォーマットをアップデート
        BarcodeScannerOptions option = new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(format)
                .setZoomSuggestionOptions(new ZoomSuggestionOptions.Builder(zoomCallback).build())
                .build();
        //バーコードスキャナインスタンスの生成
        scanner = BarcodeScanning.getClient(option);

        this.context = context;

        //アプリからのバイブレーション動作を用意する
        vib = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    protected Task<List<Barcode>> detectInImage(InputImage image) {
        return scanner.process(image);
    }

    @Override
    public void stop() {
        super.stop();
        // Closing the ML Kit client releases it, and clearing tracking discards partial stability
        // counts so nothing carries over into a later scanning session.
        scanner.close();
        tracking_map.clear();
    }

    @Override
    protected void onSuccess(@NonNull List<Barcode> barcodes, @NonNull GraphicOverlay graphicOverlay) {
        // Clearing first means the overlay shows only this frame's boxes; every detection is drawn
        // red here, and readers later add green boxes over the values they accepted.
        graphicOverlay.clear();

        // On the delivery-list screen the change flag is reset at the start of every frame, before
        // the readers run, so readPageF02B's setIsChange(true) reflects only a frame in which a
        // matching value became stable.
        if (status_info.getCurrentScreenId() == ScreenCode.PAGENO_F02B) {
            //配達先リスト画面に来るたびにフラグをOFFにする
            run_info.setIsChange(false);
        }

        for (Barcode barcode : barcodes) {
            BarcodeGraphic barcodeGraphic = new BarcodeGraphic(graphicOverlay, barcode, Color.RED);
            graphicOverlay.add(barcodeGraphic);
        }
        graphicOverlay.postInvalidate();

        // Only values passing the time/frame and re-notify checks reach the readers; for an empty
        // or null list nothing is acted on, but stale tracking entries still expire.
        List<Barcode> stableBarcodes = getStableBarcodes(barcodes);

        for (Barcode barcode : stableBarcodes){
            final String value = getValue(barcode);

            // Any screen id not listed falls to the default reader, which treats the value as a
            // JSON settings payload; note that PAGENO_F04C01 is routed to readPageF04C02.
            switch (status_info.getCurrentScreenId()){
                default:
                    readPageM01(value, barcode, graphicOverlay);
                    break;
                case ScreenCode.PAGENO_F03B01:
                case ScreenCode.PAGENO_F03C01:
                    readPageF03x01(value, barcode, graphicOverlay);
                    break;
                case ScreenCode.PAGENO_F03B02:
                    readPageF03B02(value, barcode, graphicOverlay);
                    break;
                case ScreenCode.PAGENO_F03C02:
                    readPageF03C02(value, barcode, graphicOverlay);
                    break;
                case ScreenCode.PAGENO_F04A02:
                    readPageF04A02(value, barcode, graphicOverlay);
                    break;
                case ScreenCode.PAGENO_F04B02:
                    readPageF04B02(value, barcode, graphicOverlay);
                    break;
                case ScreenCode.PAGENO_F04C01:
                    readPageF04C02(value, barcode, graphicOverlay);
                    break;
				case ScreenCode.PAGENO_F05A:
					readPageF05A(value, barcode, graphicOverlay);
					break;
				case ScreenCode.PAGENO_F06A:
					readPageF06A(value, barcode, graphicOverlay);
					break;
                case ScreenCode.PAGENO_F02B:
                    readPageF02B(value, barcode, graphicOverlay);
                    break;
            }
        }
    }

    @Override
    protected void onSuccess(@NonNull Bitmap originalCameraImage, @NonNull List<Barcode> barcodes, @NonNull FrameMetadata frameMetadata, @NonNull GraphicOverlay graphicOverlay) {
        // The bitmap and frame metadata are ignored; handling is the same as the two-argument
        // overload.
        this.onSuccess(barcodes,graphicOverlay);
    }

    @Override
    protected void onFailure(@NonNull Exception e) {
        // Failures are only logged; tracking_map is left unchanged until the next successful frame
        // runs getStableBarcodes.
        Log.e(TAG, "Barcode detect failed.", e);
    }

    /**
     * Worked example at about 30 fps: a value first seen at t=0 gets count 1 and is not returned
     * on that frame. On its 8th frame (about t=233 ms) the count reaches 8, so it is returned
     * before 300 ms have passed. A barcode kept in view is then returned again no sooner than 1500
     * ms after each return. last_notified_at_ms starts at 0 and elapsedRealtime counts from boot,
     * so the re-notify check does not hold back the first return except within 1500 ms of boot.
     */
    private List<Barcode> getStableBarcodes(List<Barcode> barcodes) {
        long now = SystemClock.elapsedRealtime();
        List<Barcode> stableBarcodes = new ArrayList<>();
        // Holds the values seen this frame so clearExpiredTracking spares them; only its keys
        // matter.
        Map<String,Boolean> detected_values = new HashMap<>();

        if(barcodes == null || barcodes.isEmpty()) {
            clearExpiredTracking(now,detected_values);
            return stableBarcodes;
        }

        for (Barcode barcode : barcodes){
            final String value = getValue(barcode);
            // Null or empty values neither update tracking nor count as seen this frame.
            if (value == null || value.isEmpty()) continue;
            //今回のフレームで検出した値としてフラグをセットする
            detected_values.put(value,true);

            //読みとったバーコードと同一のバーコードがマップ上に存在するか調べる
            TrackingInfo info = tracking_map.get(value);
            // A new value is registered and skipped, so a value is never returned on the frame
            // where it first appears.
            if (info == null) {
                //初めて検出したのでマップに登録する
                TrackingInfo new_tracking_info = new TrackingInfo();
                new_tracking_info.first_detected_at_ms = now;
                new_tracking_info.same_value_frame_count = 1;
                new_tracking_info.last_detected_at_ms = now;
                new_tracking_info.barcode = barcode;
                tracking_map.put(value,new_tracking_info);
                continue;
            }

            //既に存在するので，情報をカウントアップする
            info.same_value_frame_count++;
            info.last_detected_at_ms = now;
            info.barcode = barcode;

            boolean stable_time_reached = now - info.first_detected_at_ms >= STABLE_TIME_MS;
            boolean stable_frame_reached = info.same_value_frame_count >= STABLE_FRAME_COUNT;

            //どちらの条件も満たしていない場合，気のせいである可能性があるので無視する
            //あるいは前読み取った時からあんまし時間がたってない場合も一緒にスルー
            if (!(stable_time_reached || stable_frame_reached) || now - info.last_notified_at_ms < RE_NOTIFY_INTERVAL_MS) continue;

            // Recording the time here restarts the hold: a value returned at t=300 can next be
            // returned at t=1800 at the earliest.
            info.last_notified_at_ms = now;
            stableBarcodes.add(barcode);
        }

        clearExpiredTracking(now, detected_values);

        return stableBarcodes;
    }

    /**
     * Removes entries that were not seen this frame and whose last sighting is more than 500 ms
     * old. For example, a value last seen at t=1000 is removed on the first frame after t=1500 and
     * must then earn stability again. iterator.remove deletes safely while iterating the map.
     */
    private void clearExpiredTracking(long now, Map<String,Boolean> detected_values){
        Iterator<Map.Entry<String,TrackingInfo>> iterator = tracking_map.entrySet().iterator();

        while (iterator.hasNext()){
            Map.Entry<String,TrackingInfo> entry = iterator.next();
            String value = entry.getKey();
            TrackingInfo info = entry.getValue();

            //今回読み取りにないなら，タイムアウトチェック
            if(!detected_values.containsKey(value)){
                if (now - info.last_detected_at_ms > LOST_TIMEOUT_MS){
                    iterator.remove();
                }
            }
        }
    }

    private void readPageF03B02(String barcode_value, Barcode barcode, GraphicOverlay graphicOverlay){
        // Values that Utility.checkText rejects with a limit of 20 are dropped without vibration
        // or a green box; the non-JSON readers below all start with this guard.
        if (!Utility.checkText(barcode_value,20)) return;

        // Each accepted value overwrites the stored order code, so the latest stable value wins.
        run_info.setOrderCode(barcode_value);
        run_info.save();

        //バイブレーションする
        vib.vibrate(VIBRATION_TIME);

        BarcodeGraphic barcodeGraphic = new BarcodeGraphic(graphicOverlay, barcode, Color.GREEN);
        graphicOverlay.add(barcodeGraphic);
    }

    private void readPageF03C02(String barcode_value, Barcode barcode, GraphicOverlay graphicOverlay){
        if (!Utility.checkText(barcode_value,20)) return;

        // Each accepted value is passed to addBarcode with the current wall-clock time; a barcode
        // kept in view reaches this point again every 1500 ms.
        run_info.addBarcode(barcode_value, new Date(System.currentTimeMillis()));
        run_info.save();

        BarcodeGraphic barcodeGraphic = new BarcodeGraphic(graphicOverlay, barcode, Color.GREEN);
        graphicOverlay.add(barcodeGraphic);

        //バイブレーションする
        vib.vibrate(VIBRATION_TIME);
    }

    /**
     * F04A-02バーコード読み込み時の処理
     * @param barcode_value             読み取ったバーコードの値
     * @param barcode                   バーコードオブジェクト
     * @param graphicOverlay             グラフィックオーバーレイ
     */
    private void readPageF04A02(String barcode_value, Barcode barcode, GraphicOverlay graphicOverlay){
        if (!Utility.checkText(barcode_value,20)) return;

        // Net effect: whether or not the value was already in the baggage map, it ends up removed
        // from it and recorded through setbaggagetmp with the scan time; the first save happens
        // only when the key was missing.
        int baggageNum = 0;

        if (!run_info.containsKeybaggage(barcode_value)){
            run_info.setbaggage(barcode_value, baggageNum);
            run_info.save();
        }

        run_info.removebaggage(barcode_value);
        run_info.setbaggagetmp(barcode_value, new Date(System.currentTimeMillis()));
        run_info.save();

        BarcodeGraphic barcodeGraphic = new BarcodeGraphic(graphicOverlay, barcode, Color.GREEN);
        graphicOverlay.add(barcodeGraphic);

        //バイブレーションする
        vib.vibrate(VIBRATION_TIME);
    }

    private void readPageF04B02(String barcode_value, Barcode barcode, GraphicOverlay graphicOverlay){
        if (!Utility.checkText(barcode_value,20)) return;

        // The value is removed from the return-baggage data and recorded in the temporary set with
        // the current time, then persisted.
        run_info.removeReturnBaggage(barcode_value);
        run_info.setReturnBaggagetmp(barcode_value, new Date(System.currentTimeMillis()));
        run_info.save();

        BarcodeGraphic barcodeGraphic = new BarcodeGraphic(graphicOverlay, barcode, Color.GREEN);
        graphicOverlay.add(barcodeGraphic);

        //バイブレーションする
        vib.vibrate(VIBRATION_TIME);
    }

    /**
     * F04C-02バーコード読み込み時の処理
     * @param barcode_value         読み取ったバーコードの値
     * @param barcode               バーコードオブジェクト
     * @param graphicOverlay         グラフィックオーバーレイ
     */
    private void readPageF04C02(String barcode_value, Barcode barcode, GraphicOverlay graphicOverlay){
        if (!Utility.checkText(barcode_value,20)) return;

        // Scan count example: a first scan stores 1, and a value already stored as 2 becomes 3. A
        // barcode kept in view increments again every 1500 ms because of re-notification.
        int baggageNum = 1;

        //読み込み済みのバーコードは数をカウントアップする
        if (run_info.containsKeyCenterBaggage(barcode_value)){
            baggageNum = run_info.getCenterBaggageValue(barcode_value) + 1;
        }

        run_info.setCenterBaggage(barcode_value, baggageNum);

        run_info.setCenterBaggagetmp(barcode_value,new Date(System.currentTimeMillis()));
        run_info.save();

        BarcodeGraphic barcodeGraphic = new BarcodeGraphic(graphicOverlay, barcode, Color.GREEN);
        graphicOverlay.add(barcodeGraphic);

        //バイブレーションする
        vib.vibrate(VIBRATION_TIME);
    }

	/**
	 * No timestamp is recorded here; only the value is passed to setDeliveryBarcodeList before
	 * saving.
	 */
	private void readPageF05A(String barcode_value, Barcode barcode, GraphicOverlay graphicOverlay) {
		if (!Utility.checkText(barcode_value, 20)) return;

		//アプリ内のデータベースに値を記録
		run_info.setDeliveryBarcodeList(barcode_value);
		run_info.save();

		BarcodeGraphic barcodeGraphic = new BarcodeGraphic(graphicOverlay, barcode, Color.GREEN);
		graphicOverlay.add(barcodeGraphic);

		//バイブレーションする
		vib.vibrate(VIBRATION_TIME);
	}

	/**
	 * Same flow as readPageF05A, except the value goes to setCheckCodeList.
	 */
	private void readPageF06A(String barcode_value, Barcode barcode, GraphicOverlay graphicOverlay) {
		if (!Utility.checkText(barcode_value, 20)) return;

		//アプリ内のデータベースに値を記録
		run_info.setCheckCodeList(barcode_value);
		run_info.save();

		BarcodeGraphic barcodeGraphic = new BarcodeGraphic(graphicOverlay, barcode, Color.GREEN);
		graphicOverlay.add(barcodeGraphic);

		//バイブレーションする
		vib.vibrate(VIBRATION_TIME);
	}

    /**
     * The value must be a JSON object whose "center" and/or "store" keys hold integers; they set
     * the shipper and company base ids and reset the names to empty. A plain non-JSON code throws
     * JSONException, which is logged and yields false. An object with neither key also yields
     * false, with no save, vibration or green box.
     */
    private boolean readPageF03x01(String barcode_value, Barcode barcode, GraphicOverlay graphicOverlay){

        try {
            final JSONObject result = new JSONObject(barcode_value);
            boolean is_ok = false;

            //センターのバーコードの場合、シッパーベースを設定する
            if (result.has("center")) {
                //集配センター
                int shipper_base_id = result.getInt("center");
                // The stored list is parsed as a JSON object before the id is stored, so an
                // invalid list sends the whole read to the catch with nothing changed.
                String shipper_bases_list = run_info.getShipperBasesList();
                JSONObject json_list = new JSONObject(shipper_bases_list);
                app_info.setShipperBaseId(shipper_base_id);
                app_info.setShipperBaseName("");

                is_ok = true;
            }

            //ストアのバーコードの場合、カンパニーベースを設定する
            if (result.has("store")) {
                //店舗
                int company_base_id = result.getInt("store");
                String company_bases_list = run_info.getCompanyBasesList();
                JSONObject json_list = new JSONObject(company_bases_list);
                app_info.setCompanyBaseId(company_base_id);
                app_info.setCompanyBaseName("");

                is_ok = true;
            }

            if (is_ok) {
                //作業環境を保存しておく
                app_info.save();

                //バイブレーション
                vib.vibrate(VIBRATION_TIME);

                //わかりやすく四角い緑の枠で囲う
                BarcodeGraphic barcodeGraphic = new BarcodeGraphic(graphicOverlay, barcode, Color.GREEN);
                graphicOverlay.add(barcodeGraphic);

                return true;
            } else {
                return false;
            }
        } catch (JSONException e) {
            // 例外発生
            OperationLog.getInstance().exception(e);
            return false;
        }
    }

    /**
     * Finds the first entry in the stored delivery list (a JSON array) whose order_no, voucher_no,
     * sub_voucher_no or line_tracking_no equals the value. It then loads that order's details,
     * photo list and newest signature into RunInfo and raises the change flag. A missing key in an
     * entry makes getString throw, which ends the search through the catch. With no match RunInfo
     * is left untouched, and this reader never vibrates or draws green.
     */
    private void readPageF02B(String barcode_value, Barcode barcode, GraphicOverlay graphicOverlay){


        try {
            String delivery_list = run_info.getDeliveryList();
            JSONArray json_list = new JSONArray(delivery_list);

            for( int i = 0; i < json_list.length(); i++ ){
                JSONObject data = json_list.getJSONObject(i);
                boolean is_selected = false;
                //注文番号・伝票番号・副伝票番号・追跡番号のいずれかに一致するか調べる
                if (barcode_value.equals(data.getString("order_no"))
                    || barcode_value.equals(data.getString("voucher_no"))
                    || barcode_value.equals(data.getString("sub_voucher_no"))
                    || barcode_value.equals(data.getString("line_tracking_no"))) {

                    is_selected = true;
                }

                if (is_selected){
                    int orderID = data.getInt("order_id");
                    // A null transmission_order_no is stored as 0.
                    int transmission_order_no = !data.isNull("transmission_order_no") ? data.getInt("transmission_order_no") : 0;

                    run_info.setNextDeliveryNum(transmission_order_no);

                    // These condition strings are passed to DtbImages.select2: image_type 1
                    // selects the photo list, and image_type 2 sorted newest first with LIMIT 1
                    // selects only the latest signature.
                    String pictureListType = "order_id = " + orderID + " and image_type = 1";
                    String signtype = "order_id = " + orderID + " and image_type = 2 ORDER BY create_time DESC LIMIT 1";

                    DtbOrders dtbOrders = new DtbOrders(context);

                    String selectOrders = dtbOrders.select2("`order_id` = " + orderID);
                    run_info.setDetailOrderInfo(selectOrders);
                    dtbOrders.close();

                    DtbImages dtbImages = new DtbImages(context);
                    String pictureList = dtbImages.select2(pictureListType);
                    int num = dtbImages.getSeqNo(pictureList);
                    run_info.setPictureList(pictureList);
                    // The next image sequence number is one past getSeqNo's result for the photo
                    // list, for example 3 becomes 4.
                    int seqNum = num + 1;
                    run_info.setImageSeqNo(seqNum);
                    dtbImages.close();

                    DtbImages signImages = new DtbImages(context);
                    String sign = signImages.select2(signtype);
                    signImages.close();
                    run_info.setSign(sign);

                    run_info.setIsChange(true);


                    run_info.save();
                    // Only the first matching entry is used; later matches are never examined.
                    break;
                }
            }
        } catch (JSONException e) {
            // 例外発生
            OperationLog.getInstance().exception(e);
        }
    }

    /**
     * Default reader for unlisted screens. The value must be a JSON object; the optional keys
     * server_name, company_code, account, password and mode update AppInfo. Any one recognized key
     * is enough to save, vibrate and draw green, while other JSON gives false. Non-JSON values are
     * logged through OperationLog and give false.
     */
    private boolean readPageM01(String barcode_value, Barcode barcode, GraphicOverlay graphicOverlay){
        try {

            final JSONObject result = new JSONObject(barcode_value);
            boolean is_ok = false;
            if (result.has("server_name")) {
                String server_name = result.getString("server_name");
                app_info.setServerName(server_name);
                is_ok = true;
            }

            if (result.has("company_code")){
                String company_code = result.getString("company_code");
                app_info.setCompanyId(company_code);
                is_ok = true;
            }

            if (result.has("account")){
                String user_name = result.getString("account");
                app_info.setUserName(user_name);
                is_ok = true;
            }

            if (result.has("password")){
                String password = result.getString("password");
                app_info.setPassword(password);
                is_ok = true;
            }

            if (result.has("mode")){
                int mode = Integer.parseInt(result.getString("mode"));
                app_info.setMode(mode);
                is_ok = true;
            }

            if (is_ok) {
                //環境設定を保存する
                app_info.save();
                //バイブレーションする
                vib.vibrate(VIBRATION_TIME);
                BarcodeGraphic barcodeGraphic = new BarcodeGraphic(graphicOverlay, barcode, Color.GREEN);
                graphicOverlay.add(barcodeGraphic);
            } else {
                return false;
            }
        } catch (JSONException e) {
            // 例外発生
            OperationLog.getInstance().exception(e);
            return false;
        }
        return true;
    }

    /**
     * CODE_128, CODE_39 and CODABAR use the display value; all other formats use the raw value.
     * When AppInfo's format-scan setting is 1, a long toast shows "[FORMAT]value". This method
     * runs for every detection in getStableBarcodes and again for each stable one, so the toast
     * repeats on every frame while a barcode is visible.
     */
    private String getValue(Barcode barcode) {
        String value;
        int valueFormat = barcode.getFormat();
        switch (valueFormat) {
            case Barcode.FORMAT_CODE_128:
            case Barcode.FORMAT_CODE_39:
            case Barcode.FORMAT_CODABAR:
                value = barcode.getDisplayValue();
                break;
            default:
                value = barcode.getRawValue();
                break;
        }
        String format_str = getFormatType(barcode.getFormat());
        if (AppInfo.getInstance().getIsBarcodeFormatScan() == 1) {
            // 設定が有効な場合のみフォーマットを表示する
            Toast.makeText(context, "[" + format_str + "]" + value, Toast.LENGTH_LONG).show();
        }
        return value;
    }

    /**
     * Stability state for one value: the times are elapsedRealtime milliseconds, and
     * last_notified_at_ms stays 0 until the value is first returned.
     */
    private static class TrackingInfo{
        long first_detected_at_ms = 0;
        long last_detected_at_ms = 0;
        int same_value_frame_count = 0;
        long last_notified_at_ms = 0;
        Barcode barcode = null;
    }

    /**
     * AppInfoからバーコードタイプを取得する
     * @return スキャンを許可するバーコードの種類
     */
    private int getBarcodeFormats(){
        // Builds a bit mask by OR-ing the ML Kit constant for each format whose AppInfo flag is
        // exactly 1; for example, enabling only EAN-13 and QR gives FORMAT_EAN_13 |
        // FORMAT_QR_CODE.
        int format = 0;
        if (app_info.getIsEan8() == 1)  format |= Barcode.FORMAT_EAN_8;
        if (app_info.getIsEan13() == 1) format |= Barcode.FORMAT_EAN_13;
        if (app_info.getIsCode39() == 1) format |= Barcode.FORMAT_CODE_39;
        if (app_info.getIsCode93() == 1) format |= Barcode.FORMAT_CODE_93;
        if (app_info.getIsCode128() == 1) format |= Barcode.FORMAT_CODE_128;
        if (app_info.getIsCodabar() == 1) format |= Barcode.FORMAT_CODABAR;
        if (app_info.getIsUpcA() == 1) format |= Barcode.FORMAT_UPC_A;
        if (app_info.getIsUpcE() == 1) format |= Barcode.FORMAT_UPC_E;
        if (app_info.getIsDataMatrix() == 1) format |= Barcode.FORMAT_DATA_MATRIX;
        if (app_info.getIsQR() == 1) format |= Barcode.FORMAT_QR_CODE;
        return format;
    }

    /**
     * Maps a single ML Kit format constant to the label used in the toast; an unlisted value,
     * including a combined mask, gives "UNKOWN" as spelled.
     */
    private String getFormatType(int format){
        String format_str;
        switch (format){
            case Barcode.FORMAT_CODE_39:
                format_str = "CODE39";
                break;
            case Barcode.FORMAT_CODE_93:
                format_str = "CODE93";
                break;
            case Barcode.FORMAT_ITF:
                format_str = "ITF";
                break;
            case Barcode.FORMAT_CODABAR:
                format_str = "CODABAR";
                break;
            case Barcode.FORMAT_EAN_13:
                format_str = "EAN13";
                break;
            case Barcode.FORMAT_EAN_8:
                format_str = "EAN8";
                break;
            case Barcode.FORMAT_CODE_128:
                format_str = "CODE128";
                break;
            case Barcode.FORMAT_UPC_A:
                format_str = "UPC-A";
                break;
            case Barcode.FORMAT_UPC_E:
                format_str = "UPC-E";
                break;
            case Barcode.FORMAT_DATA_MATRIX:
                format_str = "DATA MATRIX";
                break;
            case Barcode.FORMAT_QR_CODE:
                format_str = "QR-CODE";
                break;
            case Barcode.FORMAT_PDF417:
                format_str = "PDF417";
                break;
            case Barcode.FORMAT_AZTEC:
                format_str = "AZTEC";
                break;
            default:
                format_str = "UNKOWN";
        }

        return format_str;
    }

}
